/*
 * Supplies the date functions that formulas call. Each public static method takes no arguments,
 * reads the clock with new Date(), and returns either a formatted string or an int. Week, season
 * and year bounds come from shifting the current date with Datetimes.addDate, addMonth or addYear
 * and then asking Datetimes for the first or last day of that period, formatted as yyyy-MM-dd.
 * Month bounds are built instead from the formatted year and month text. No state is shared
 * between methods, so each result depends only on when it is called.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Datetimes;

import java.util.Date;

public class FormulaDateFunction{

		/**
		 * 获取本周的第一天
		 */
	 	public static Object date_firstDay4ThisWeek(){
			Date firstDayInWeek = Datetimes.getFirstDayInWeek(new Date());
			// The pattern has no time fields, so only the calendar day of the week bound reaches
			// the caller.
			return Datetimes.formatNoTimeZone(firstDayInWeek, "yyyy-MM-dd");
		}
		/**
		 * 获取本周的最后一天
		 */
		public static Object date_lastDay4ThisWeek(){
			Date lastDayInWeek = Datetimes.getLastDayInWeek(new Date());			
			return Datetimes.formatNoTimeZone(lastDayInWeek, "yyyy-MM-dd");
		}	 	
		
		/**
		 * 获取本月的第一天
		 */
		public static Object date_firstDay4ThisMonth(){
			// Keeping only year and month and appending -01 gives the first day without any
			// calendar arithmetic, e.g. formatted text "YYYY-07" becomes "YYYY-07-01".
			String value = Datetimes.formatNoTimeZone(new Date(), "yyyy-MM");
			return value + "-01";
		}
		
		/**
		 * 获取本月的最后一天
		 */
		public static Object date_lastDay4ThisMonth(){
			Date date = new Date();
			String yearvalue = Datetimes.formatNoTimeZone(date, "yyyy");
			String morthvalue = Datetimes.formatNoTimeZone(date, "MM");
			// Next month as a plain, unpadded number: month text "04" gives 5, so the string built
			// below reads "<year>-5-01" rather than "-05-".
			Long vv = Long.parseLong(morthvalue) + 1;
			// December rolls over: the year goes up by one and the month becomes 1, so the
			// next-month start lands in January of the following year.
			if("12".equals(morthvalue)){
				Long yearvaluelong  = Long.parseLong(yearvalue) + 1;
				yearvalue = yearvaluelong.toString();
				vv = Long.parseLong("01");
			}
			String ymd=yearvalue+"-"+vv+"-01";//下个月的第一天
			Date cDate= Datetimes.parseNoTimeZone(ymd, "yyyy-MM-dd");
			// If parsing gives null, dd stays 0 and the subtraction below works from the epoch
			// instant instead of a month start.
			long dd=0;
			if(cDate!=null){
				dd=cDate.getTime();
			}
			// 24*60*60*1000 is 86,400,000 ms, one day; stepping back that far from the parsed
			// start of next month lands on the last day of this month, whatever its length.
			return Datetimes.formatNoTimeZone(new Date(dd-24*60*60*1000), "yyyy-MM-dd");			
		}		
		
		
		/**
		 * 获取本季度的第一天
		 */
		public static Object date_firstDay4ThisSeason(){
			Date firstDayInWeek = Datetimes.getFirstDayInSeason(new Date());
			return Datetimes.formatNoTimeZone(firstDayInWeek, "yyyy-MM-dd");
		}
		
		/**
		 * 获取本季度的最后一天
		 */
		public static Object date_lastDay4ThisSeason(){
			Date firstDayInWeek = Datetimes.getLastDayInSeason(new Date());
			return Datetimes.formatNoTimeZone(firstDayInWeek, "yyyy-MM-dd");
		}	

		
		/**
		 * 获取本年的第一天
		 */
		public static Object date_firstDay4ThisYear(){
			Date firstDayInWeek = Datetimes.getFirstDayInYear(new Date());
			return Datetimes.formatNoTimeZone(firstDayInWeek, "yyyy-MM-dd");
		}
		
		/**
		 * 获取本年的最后一天
		 */
		public static Object date_lastDay4ThisYear(){
			Date firstDayInWeek = Datetimes.getLastDayInYear(new Date());
			return Datetimes.formatNoTimeZone(firstDayInWeek, "yyyy-MM-dd");
		}			
		

		/**
		 * 获取上周的第一天
		 */
		public static Object date_firstDay4PreviousWeek(){
			// Shifting seven days back first moves into the previous week, so the same week-bound
			// helper then yields that week's first day.
			Date preDate = Datetimes.addDate(new Date(), -7);
			Date firstDayInWeek = Datetimes.getFirstDayInWeek(preDate);
			return Datetimes.formatNoTimeZone(firstDayInWeek, "yyyy-MM-dd");
		}
		
		/**
		 * 获取上周的最后一天
		 */
		public static Object date_lastDay44PreviousWeek(){
			// Same seven-day shift as the previous method, then the week's last day is taken
			// instead of its first.
			Date preDate = Datetimes.addDate(new Date(), -7);
			Date lastDayInWeek = Datetimes.getLastDayInWeek(preDate);
			return Datetimes.formatNoTimeZone(lastDayInWeek, "yyyy-MM-dd");
		}		
		
		/**
		 * 获取上个月的第一天
		 */
		public static Object date_firstDay4PreviousMonth(){
			// Only year and month of the shifted date are kept, so the day-of-month it carries has
			// no effect on the result.
			Date preDate = Datetimes.addMonth(new Date(), -1);
			String value = Datetimes.formatNoTimeZone(preDate, "yyyy-MM");
			return value + "-01";
		}
		
		/**
		 * 获取上个月的最后一天
		 */
		public static Object date_lastDay4PreviousMonth(){
			// Same next-month-minus-one-day method as date_lastDay4ThisMonth, applied one month
			// back: called in January, the shifted month is "12", so the year is raised back to
			// the current one and January 1 minus one day gives December 31.
			Date preDate = Datetimes.addMonth(new Date(), -1);
			String yearvalue = Datetimes.formatNoTimeZone(preDate, "yyyy");
			String morthvalue = Datetimes.formatNoTimeZone(preDate, "MM");
			Long vv = Long.parseLong(morthvalue) + 1;
			if("12".equals(morthvalue)){
				Long yearvaluelong  = Long.parseLong(yearvalue) + 1;
				yearvalue = yearvaluelong.toString();
				vv = Long.parseLong("01");
			}
			String ymd=yearvalue+"-"+vv+"-01";//下个月的第一天
			Date cDate= Datetimes.parseNoTimeZone(ymd, "yyyy-MM-dd");
			long dd=0;
			if(cDate!=null){
				dd=cDate.getTime();
			}
			return Datetimes.formatNoTimeZone(new Date(dd-24*60*60*1000), "yyyy-MM-dd");			
		}
		
		
		/**
		 * 获取上个季度的第一天
		 */
		public static Object date_firstDay4PreviousSeason(){
			// Three months back lands in the preceding three-month block, so the season helper
			// returns that block's first day.
			Date preDate = Datetimes.addMonth(new Date(), -3);
			Date firstDayInWeek = Datetimes.getFirstDayInSeason(preDate);
			return Datetimes.formatNoTimeZone(firstDayInWeek, "yyyy-MM-dd");
		}
		
		/**
		 * 获取上个季度的最后一天
		 */
		public static Object date_lastDay4PreviousSeason(){
			Date preDate = Datetimes.addMonth(new Date(), -3);
			Date firstDayInWeek = Datetimes.getLastDayInSeason(preDate);
			return Datetimes.formatNoTimeZone(firstDayInWeek, "yyyy-MM-dd");
		}	
		
		
		/**
		 * 获取上年的第一天
		 */
		public static Object date_firstDay4PreviousYear(){
			// One year back, then the year's first day is taken, so the month and day of today do
			// not matter.
			Date preDate = Datetimes.addYear(new Date(), -1);
			Date firstDayInWeek = Datetimes.getFirstDayInYear(preDate);
			return Datetimes.formatNoTimeZone(firstDayInWeek, "yyyy-MM-dd");
		}
		
		/**
		 * 获取上年的最后一天
		 */
		public static Object date_lastDay4PreviousYear(){
			Date preDate = Datetimes.addYear(new Date(), -1);
			Date firstDayInWeek = Datetimes.getLastDayInYear(preDate);
			return Datetimes.formatNoTimeZone(firstDayInWeek, "yyyy-MM-dd");
		}			
		
		
		/**
		 * 获取当前年份
		 */
		public static int date_dec_thisYear(){
			return DateUtil.getYear();
		}
		/**
		 * 获取本季度
		 */
		public static int date_dec_thisSeason(){
			// The month is taken as 1..12 and lowered to 0..11 so each group of three cases maps
			// to a quarter: month 8 gives 7, which returns 3.
			int month = date_dec_thisMonth()-1;
			switch(month){
				case 0 :
				case 1 :
				case 2 : return 1;
				case 3 :
				case 4 :
				case 5 : return 2;
				case 6 :
				case 7 :
				case 8 : return 3;
				case 9 :
				case 10 :
				case 11 : return 4;
				
			}
			// Reached only when the month falls outside 1..12; it then defaults to the first
			// quarter.
			return 1;
		}
		
		/**
		 * 获取本月
		 */
		public static int date_dec_thisMonth(){
			return DateUtil.getMonth();
		}			
		
	
		/**
		 * 获取当前日
		 */
		public static int date_dec_thisDay(){
			return DateUtil.getDay();
		}	
		
		/**
		 * 获取当前日期
		 */
		public static Object date_systemDate(){

			return Datetimes.formatNoTimeZone(new Date(), "yyyy-MM-dd");
		}
		
		/**
		 * 获取当前日期和时间
		 */
		public static Object date_dateTime_systemDateTime(){
			// Minutes are the finest field here; seconds are left out, unlike
			// date_time_systemTime.
			return Datetimes.formatNoTimeZone(new Date(), "yyyy-MM-dd HH:mm");
		}		
		

		
		/**
		 * 获取当前时间
		 */
		public static Object date_time_systemTime(){
			return Datetimes.formatNoTimeZone(new Date(), "HH:mm:ss");
		}		

		/**
		 * 获取下周的第一天
		 */
		public static Object date_firstDay4NextWeek(){
			// Seven days ahead moves into the next week before the week-bound helper is applied.
			Date preDate = Datetimes.addDate(new Date(), 7);
			Date firstDayInWeek = Datetimes.getFirstDayInWeek(preDate);
			return Datetimes.formatNoTimeZone(firstDayInWeek, "yyyy-MM-dd");
		}
		
		/**
		 * 获取下周的最后一天
		 */
		public static Object date_lastDay4NextWeek(){
			Date preDate = Datetimes.addDate(new Date(), 7);
			Date lastDayInWeek = Datetimes.getLastDayInWeek(preDate);
			return Datetimes.formatNoTimeZone(lastDayInWeek, "yyyy-MM-dd");
		}		
		
		/**
		 * 获取下个月的第一天
		 */
		public static Object date_firstDay4NextMonth(){
			Date preDate = Datetimes.addMonth(new Date(), 1);
			String value = Datetimes.formatNoTimeZone(preDate, "yyyy-MM");
			return value + "-01";
		}
		
		/**
		 * 获取下个月的最后一天
		 */
		public static Object date_lastDay4NextMonth(){
			// Called in November, the shifted month is "12", so the year is advanced and January 1
			// of that next year minus one day gives December 31.
			Date preDate = Datetimes.addMonth(new Date(), 1);
			String yearvalue = Datetimes.formatNoTimeZone(preDate, "yyyy");
			String morthvalue = Datetimes.formatNoTimeZone(preDate, "MM");
			Long vv = Long.parseLong(morthvalue) + 1;
			if("12".equals(morthvalue)){
				Long yearvaluelong  = Long.parseLong(yearvalue) + 1;
				yearvalue = yearvaluelong.toString();
				vv = Long.parseLong("01");
			}
			String ymd=yearvalue+"-"+vv+"-01";//下个月的第一天
			Date cDate= Datetimes.parseNoTimeZone(ymd, "yyyy-MM-dd");
			long dd=0;
			if(cDate!=null){
				dd=cDate.getTime();
			}
			return Datetimes.formatNoTimeZone(new Date(dd-24*60*60*1000), "yyyy-MM-dd");			
		}
		
		
		/**
		 * 获取下个季度的第一天
		 */
		public static Object date_firstDay4NextSeason(){
			// Three months ahead lands in the following three-month block, whose first day the
			// season helper returns.
			Date preDate = Datetimes.addMonth(new Date(), 3);
			Date firstDayInWeek = Datetimes.getFirstDayInSeason(preDate);
			return Datetimes.formatNoTimeZone(firstDayInWeek, "yyyy-MM-dd");
		}
		
		/**
		 * 获取下个季度的最后一天
		 */
		public static Object date_lastDay4NextSeason(){
			Date preDate = Datetimes.addMonth(new Date(), 3);
			Date lastDayInWeek = Datetimes.getLastDayInSeason(preDate);
			return Datetimes.formatNoTimeZone(lastDayInWeek, "yyyy-MM-dd");
		}	
		
		
		/**
		 * 获取下年的第一天
		 */
		public static Object date_firstDay4NextYear(){
			Date preDate = Datetimes.addYear(new Date(), 1);
			Date firstDayInWeek = Datetimes.getFirstDayInYear(preDate);
			return Datetimes.formatNoTimeZone(firstDayInWeek, "yyyy-MM-dd");
		}
		
		/**
		 * 获取下年的最后一天
		 */
		public static Object date_lastDay4NextYear(){
			Date preDate = Datetimes.addYear(new Date(), 1);
			Date firstDayInWeek = Datetimes.getLastDayInYear(preDate);
			return Datetimes.formatNoTimeZone(firstDayInWeek, "yyyy-MM-dd");
		}			
		
		/**
		 * 昨天0点时间
		 */
		public static Object date_startTmie4Yesterday(){
			Date day = Datetimes.addDate(new Date(), -1);
			// These deprecated Date setters work in the default time zone and leave milliseconds
			// unchanged, but the format below has no millisecond field.
			day.setHours(0);
			day.setMinutes(0);
			day.setSeconds(0);
			return Datetimes.formatNoTimeZone(day, "yyyy-MM-dd HH:mm:ss");
		}
		
		/**
		 * 昨天23:59:59时间
		 */
		public static Object date_endTmie4Yesterday(){
			Date day = Datetimes.addDate(new Date(), -1);
			// Setting 23:59:59 marks the last whole second of yesterday for the seconds-precision
			// output.
			day.setHours(23);
			day.setMinutes(59);
			day.setSeconds(59);
			return Datetimes.formatNoTimeZone(day, "yyyy-MM-dd HH:mm:ss");
		}	
		
		/**
		 * 明天0点时间
		 */
		public static Object date_startTmie4Tomorrow(){
			// Same midnight setting as the yesterday variant, applied to the date one day ahead.
			Date day = Datetimes.addDate(new Date(), 1);
			day.setHours(0);
			day.setMinutes(0);
			day.setSeconds(0);
			return Datetimes.formatNoTimeZone(day, "yyyy-MM-dd HH:mm:ss");
		}
		
		/**
		 * 明天23:59:59时间
		 */
		public static Object date_endTmie4Tomorrow(){
			Date day = Datetimes.addDate(new Date(), 1);
			day.setHours(23);
			day.setMinutes(59);
			day.setSeconds(59);
			return Datetimes.formatNoTimeZone(day, "yyyy-MM-dd HH:mm:ss");
		}			
		
		/**
		 * 明天日期
		 */
		public static Object date_tomorrow(){
			Date day = Datetimes.addDate(new Date(), 1);
			
			// Returns whatever DateUtil.getDay gives for the shifted date, not a yyyy-MM-dd string
			// like most methods here.
			return DateUtil.getDay(day);
		}
		
		/**
		 * 昨天
		 */
		public static Object date_yesterday(){
			Date day = Datetimes.addDate(new Date(), -1);
			
			return DateUtil.getDay(day);
		}		
}
