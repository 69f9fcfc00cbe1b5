/* Stand-in for the platform's scheduler holder: only the members this module calls. Hands on to Quartz 2.3 with its
 * RAM job store; each job runs the QuartzJob bean it was scheduled with (looked up in AppContext by name). */
package com.rentedex.ctp.common.quartz;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.log.CtpLogFactory;

public final class QuartzHolder {

    private static final Log LOGGER = CtpLogFactory.getLog(QuartzHolder.class);

    /** Job data key holding the name of the QuartzJob bean to run. */
    static final String BEAN_NAME_KEY = "quartzJobBeanName";

    private static Scheduler scheduler;

    private QuartzHolder() {
    }

    /** The started scheduler (RAM job store), made on first use. */
    public static synchronized Scheduler getScheduler() {
        if (scheduler == null) {
            Properties p = new Properties();
            p.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "CtpQuartzScheduler");
            p.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");
            p.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
            p.setProperty("org.quartz.threadPool.threadCount", "5");
            p.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
            p.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
            try {
                Scheduler s = new StdSchedulerFactory(p).getScheduler();
                s.start();
                scheduler = s;
            } catch (SchedulerException e) {
                throw new IllegalStateException("Cannot start the Quartz scheduler", e);
            }
        }
        return scheduler;
    }

    /** Stops the scheduler, when one was started. */
    public static synchronized void shutdown() {
        if (scheduler != null) {
            try {
                scheduler.shutdown(false);
            } catch (SchedulerException e) {
                LOGGER.warn("Quartz shutdown failed", e);
            }
            scheduler = null;
        }
    }

    /** Schedules the bean's job once a day from beginTime on, replacing a job of the same group and name. */
    public static boolean newQuartzJobPerDay(String groupName, String jobName, Date beginTime, String jobBeanName,
            Map<String, String> parameters) {
        return newQuartzJob(groupName, jobName, beginTime, null, 24L * 60 * 60 * 1000, -1, jobBeanName, parameters);
    }

    /** Schedules the bean's job to run once at beginTime, replacing a job of the same group and name. */
    public static boolean newQuartzJob(String groupName, String jobName, Date beginTime, String jobBeanName,
            Map<String, String> parameters) {
        return newQuartzJob(groupName, jobName, beginTime, null, 0L, 0, jobBeanName, parameters);
    }

    /**
     * Schedules the bean's job from beginTime (now when null) until endTime (no end when null), repeating every
     * intervalMillis (once when 0) repeatCount more times (-1: forever). False when the scheduler refused it.
     */
    public static boolean newQuartzJob(String groupName, String jobName, Date beginTime, Date endTime,
            long intervalMillis, int repeatCount, String jobBeanName, Map<String, String> parameters) {
        String group = groupName == null ? "DEFAULT" : groupName;
        try {
            Scheduler s = getScheduler();
            JobKey key = new JobKey(jobName, group);
            if (s.checkExists(key)) {
                s.deleteJob(key);
            }
            JobDataMap data = new JobDataMap();
            if (parameters != null) {
                for (Map.Entry<String, String> e : parameters.entrySet()) {
                    data.put(e.getKey(), e.getValue());
                }
            }
            data.put(BEAN_NAME_KEY, jobBeanName);
            JobDetail job = JobBuilder.newJob(BeanJob.class).withIdentity(key).usingJobData(data).build();
            TriggerBuilder<Trigger> tb = TriggerBuilder.newTrigger().withIdentity(jobName, group)
                    .startAt(beginTime == null ? new Date() : beginTime);
            if (endTime != null) {
                tb.endAt(endTime);
            }
            if (intervalMillis > 0) {
                SimpleScheduleBuilder sb = SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(intervalMillis);
                sb = repeatCount < 0 ? sb.repeatForever() : sb.withRepeatCount(repeatCount);
                tb.withSchedule(sb.withMisfireHandlingInstructionNextWithRemainingCount());
            }
            s.scheduleJob(job, tb.build());
            return true;
        } catch (SchedulerException e) {
            LOGGER.error("Cannot schedule job " + group + "." + jobName, e);
            return false;
        }
    }

    /** Whether a job of that group and name is scheduled. */
    public static boolean hasQuartzJob(String groupName, String jobName) {
        try {
            return getScheduler().checkExists(new JobKey(jobName, groupName == null ? "DEFAULT" : groupName));
        } catch (SchedulerException e) {
            LOGGER.error("Cannot look up job " + groupName + "." + jobName, e);
            return false;
        }
    }

    /** Removes every job of that name, whatever its group. */
    public static void deleteQuartzJob(String jobName) {
        try {
            Scheduler s = getScheduler();
            for (String group : s.getJobGroupNames()) {
                JobKey key = new JobKey(jobName, group);
                if (s.checkExists(key)) {
                    s.deleteJob(key);
                }
            }
        } catch (SchedulerException e) {
            LOGGER.error("Cannot delete job " + jobName, e);
        }
    }

    /** Removes every job of that group. */
    public static void deleteQuartzJobByGroup(String groupName) {
        try {
            Scheduler s = getScheduler();
            Set<JobKey> keys = s.getJobKeys(GroupMatcher.jobGroupEquals(groupName));
            for (JobKey key : keys) {
                s.deleteJob(key);
            }
        } catch (SchedulerException e) {
            LOGGER.error("Cannot delete job group " + groupName, e);
        }
    }

    /** Removes the job of that group and name. */
    public static void deleteQuartzJobByGroupAndJobName(String groupName, String jobName) {
        try {
            getScheduler().deleteJob(new JobKey(jobName, groupName));
        } catch (SchedulerException e) {
            LOGGER.error("Cannot delete job " + groupName + "." + jobName, e);
        }
    }

    /** The Quartz job that runs a QuartzJob bean with the job's parameters. */
    public static class BeanJob implements Job {

        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException {
            JobDataMap data = context.getMergedJobDataMap();
            String beanName = data.getString(BEAN_NAME_KEY);
            Map<String, String> parameters = new HashMap<String, String>();
            for (String key : data.getKeys()) {
                if (!BEAN_NAME_KEY.equals(key)) {
                    Object v = data.get(key);
                    parameters.put(key, v == null ? null : String.valueOf(v));
                }
            }
            Object bean = AppContext.getBean(beanName);
            if (!(bean instanceof QuartzJob)) {
                throw new JobExecutionException("No QuartzJob bean named " + beanName);
            }
            ((QuartzJob) bean).execute(parameters);
        }
    }
}
