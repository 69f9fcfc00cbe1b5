/* Stand-in for the platform's start-up: boots the module as the platform would, and no more.
 * 1) reads host.properties; 2) builds the Spring context from classpath*:spring/ctp-*.xml then
 * classpath*:spring/cap4-*.xml; 3) sets AppContext and runs every AbstractSystemInitializer bean in its sort order;
 * 4) serves HTTP with embedded Tomcat on 127.0.0.1: controllers (*.do), the Ajax dispatcher (/ajax.do) and Jersey
 * (/rest/*), each request signed in and inside one transaction; the app store (/cloudapp/*) and the file upload
 * (/fileUpload.do). */
package com.rentedex.ctp.boot;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;
import javax.ws.rs.Path;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.scan.StandardJarScanFilter;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.rentedex.ctp.common.AbstractSystemInitializer;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.constants.SystemProperties;
import com.rentedex.ctp.common.controller.BaseController;

public final class Cap4Host {

    private static final Log LOG = LogFactory.getLog(Cap4Host.class);

    /** The loopback address every service of the host binds to. */
    public static final String ADDRESS = "127.0.0.1";

    /** Where the module's JAX-RS resources live. */
    public static final String REST_PACKAGE = "com.rentedex.ctp.rest.resources";

    private final ClassPathXmlApplicationContext context;
    private final List<AbstractSystemInitializer> initializers;
    private final Tomcat tomcat;
    private final int port;

    private Cap4Host(ClassPathXmlApplicationContext context, List<AbstractSystemInitializer> initializers,
            Tomcat tomcat, int port) {
        this.context = context;
        this.initializers = initializers;
        this.tomcat = tomcat;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        final Cap4Host host = start();
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop, "cap4-host-stop"));
        LOG.info("CAP4 host up at " + host.getBaseUrl());
        host.tomcat.getServer().await();
    }

    /** Boots the whole program and returns once it answers on its HTTP port. */
    public static Cap4Host start() throws Exception {
        // 1) settings
        SystemProperties props = SystemProperties.getInstance();
        int port = Integer.parseInt(System.getProperty("http.port", props.getProperty("http.port")));
        checkPortFree(port);
        pointCloudAppAt(props, port);

        // 2) Spring context (AppContext is set first, so that beans may look others up while they are made)
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
                new String[] {"classpath*:spring/ctp-*.xml", "classpath*:spring/cap4-*.xml"}, false);
        ApplicationContext previous = AppContext.getApplicationContext();
        AppContext.setApplicationContext(context);
        List<AbstractSystemInitializer> initializers = new ArrayList<AbstractSystemInitializer>();
        try {
            context.refresh();
            HostLogin login = new HostLogin();
            BaseController.setRoleChecker(login);

            // 3) system initializers, in their sort order
            initializers.addAll(context.getBeansOfType(AbstractSystemInitializer.class).values());
            Collections.sort(initializers, Comparator.comparingInt(AbstractSystemInitializer::getSortOrder));
            for (AbstractSystemInitializer initializer : initializers) {
                String name = initializer.getClass().getName();
                long t0 = System.currentTimeMillis();
                try {
                    initializer.initialize();
                    LOG.info("Initialized " + name + " in " + (System.currentTimeMillis() - t0) + " ms");
                } catch (RuntimeException e) {
                    LOG.error("Initializer " + name + " failed", e);
                }
            }

            // 4) HTTP
            Tomcat tomcat = startTomcat(context, login, port);
            return new Cap4Host(context, initializers, tomcat, port);
        } catch (Exception | Error e) {
            // a host that did not come up leaves nothing behind
            destroyAll(initializers);
            context.close();
            AppContext.setApplicationContext(previous);
            throw e;
        }
    }

    /** The outside app store (cloudapp.*) is this host's /cloudapp/*: its addresses follow the port served (host:port only). */
    private static void pointCloudAppAt(SystemProperties props, int port) {
        String from = "//" + ADDRESS + ":" + props.getProperty("http.port") + "/";
        for (String key : props.getPropertyNames()) {
            if (key.startsWith("cloudapp.")) {
                props.setProperty(key, props.getProperty(key).replace(from, "//" + ADDRESS + ":" + port + "/"));
            }
        }
    }

    /** Fails at once when the HTTP port is taken (before anything is started). */
    private static void checkPortFree(int port) {
        try (ServerSocket probe = new ServerSocket()) {
            probe.setReuseAddress(true);
            probe.bind(new InetSocketAddress(ADDRESS, port));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot serve HTTP on " + ADDRESS + ":" + port + " (port in use?)", e);
        }
    }

    /** Runs the initializers' destroy() in reverse order, and forgets them. */
    private static void destroyAll(List<AbstractSystemInitializer> initializers) {
        List<AbstractSystemInitializer> reverse = new ArrayList<AbstractSystemInitializer>(initializers);
        Collections.reverse(reverse);
        for (AbstractSystemInitializer initializer : reverse) {
            try {
                initializer.destroy();
            } catch (RuntimeException e) {
                LOG.warn("destroy() of " + initializer.getClass().getName() + " failed", e);
            }
        }
        initializers.clear();
    }

    private static Tomcat startTomcat(ClassPathXmlApplicationContext spring, HostLogin login, int port)
            throws Exception {
        File base = new File(SystemEnvironment.getBaseFolder());
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(base, "tomcat").getAbsolutePath());
        Connector connector = new Connector();
        connector.setPort(port);
        connector.setProperty("address", ADDRESS);
        connector.setURIEncoding("UTF-8");
        tomcat.setConnector(connector);

        // views and static files: the module's web folder, then the application folder files are written to
        File appFolder = new File(SystemEnvironment.getApplicationFolder());
        File docBase = new File(SystemProperties.getInstance().getProperty("web.docBase", "src/main/webapp"))
                .getAbsoluteFile();
        if (!docBase.isDirectory()) {
            docBase = appFolder;
        }
        Context ctx = tomcat.addWebapp("", docBase.getPath());
        ctx.setParentClassLoader(Cap4Host.class.getClassLoader());
        // JSP tag libraries come from the JSTL jar (found directly, or through the test runner's class-path jar);
        // no other jar is scanned
        StandardJarScanFilter jarFilter = new StandardJarScanFilter();
        jarFilter.setDefaultTldScan(false);
        jarFilter.setTldScan("taglibs-standard-impl-*.jar,surefirebooter*.jar");
        jarFilter.setDefaultPluggabilityScan(false);
        jarFilter.setPluggabilityScan("");
        ctx.getJarScanner().setJarScanFilter(jarFilter);
        ctx.setRequestCharacterEncoding("UTF-8");
        ctx.setResponseCharacterEncoding("UTF-8");
        if (!docBase.equals(appFolder)) {
            final File extra = appFolder;
            ctx.addLifecycleListener(event -> {
                if ("configure_start".equals(event.getType())) {
                    ctx.getResources().createWebResourceSet(WebResourceRoot.ResourceSetType.POST, "/",
                            extra.getPath(), null, "/");
                }
            });
        }

        // every dynamic request: signed in, one transaction
        FilterDef filterDef = new FilterDef();
        filterDef.setFilterName("hostRequest");
        filterDef.setFilter(new HostRequestFilter(spring, login));
        ctx.addFilterDef(filterDef);
        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName("hostRequest");
        filterMap.addURLPatternDecoded("*.do");
        filterMap.addURLPatternDecoded("/rest/*");
        filterMap.setDispatcher(DispatcherType.REQUEST.name());
        ctx.addFilterMap(filterMap);

        Tomcat.addServlet(ctx, "controllers", new ControllerServlet(spring));
        ctx.addServletMappingDecoded("*.do", "controllers");
        Tomcat.addServlet(ctx, "ajax", new AjaxServlet(spring, login));
        ctx.addServletMappingDecoded("/ajax.do", "ajax");
        Tomcat.addServlet(ctx, "rest", new ServletContainer(restConfig(spring)));
        ctx.addServletMappingDecoded("/rest/*", "rest");
        Tomcat.addServlet(ctx, "cloudapp", new MallStandInServlet());
        ctx.addServletMappingDecoded("/cloudapp/*", "cloudapp");
        Tomcat.addServlet(ctx, "fileUpload", new FileUploadServlet(spring))
                .setMultipartConfigElement(new MultipartConfigElement(""));
        ctx.addServletMappingDecoded("/fileUpload.do", "fileUpload");

        tomcat.start();
        if (connector.getState() != LifecycleState.STARTED) {
            tomcat.stop();
            tomcat.destroy();
            throw new IllegalStateException("Cannot serve HTTP on " + ADDRESS + ":" + port + " (port in use?)");
        }
        return tomcat;
    }

    /** The module's JAX-RS resources: the classes of the resources package, and Spring beans carrying @Path. */
    private static ResourceConfig restConfig(ClassPathXmlApplicationContext spring) {
        ResourceConfig config = new ResourceConfig();
        config.packages(REST_PACKAGE);
        for (Object bean : spring.getBeansWithAnnotation(Path.class).values()) {
            config.register(bean);
        }
        config.register(JacksonFeature.class);
        config.register(HostRequestFilter.RestErrors.class);
        return config;
    }

    public ClassPathXmlApplicationContext getContext() {
        return context;
    }

    public int getPort() {
        return port;
    }

    /** http://127.0.0.1:port (no trailing slash). */
    public String getBaseUrl() {
        return "http://" + ADDRESS + ":" + port;
    }

    /** Stops HTTP, runs the initializers' destroy() in reverse order and closes the Spring context. */
    public synchronized void stop() {
        try {
            tomcat.stop();
            tomcat.destroy();
        } catch (Exception e) {
            LOG.warn("Stopping Tomcat failed", e);
        }
        destroyAll(initializers);
        if (context.isActive()) {
            context.close();
        }
    }
}
