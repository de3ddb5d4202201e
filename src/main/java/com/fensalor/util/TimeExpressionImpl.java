/*
 * Parses a space-separated schedule of up to seven fields (second, minutes, hour, day, month,
 * year, weekday), where "*" leaves a field free and numbers are range-checked, and yields
 * successive run times from getNextTime. The first call starts from now and writes the fixed
 * fields into a Calendar. If that moment has already passed, it carries the next higher free field
 * forward. Each later call steps the lowest free field of the same Calendar. rollUp carries an
 * overflow upward, adjustDayFlowOver keeps a fixed day, and adjustWeek moves forward to a
 * configured weekday; null comes back when no time can be produced, such as when no free field can
 * take a carry.
 */
package com.fensalor.util;

import java.util.Calendar;
import java.util.Date;

/**
 * schedule表达式所对应的实体类
 */
public class TimeExpressionImpl implements TimeExpression {
	/**
	 * Indexes into timeFields, in expression order; weekday values run Monday = 1 to Sunday = 7.
	 */
	public static final int SECOND = 0;
	public static final int MINUTES = 1;
	public static final int HOUR = 2;
	public static final int DAY = 3;
	public static final int MONTH = 4;
	public static final int YEAR = 5;
	public static final int WEEK = 6;
	public static final int JANUARY = 1;
	public static final int FEBRUARY = 2;
	public static final int MARCH = 3;
	public static final int APRIL = 4;
	public static final int MAY = 5;
	public static final int JUNE = 6;
	public static final int JULY = 7;
	public static final int AUGUST = 8;
	public static final int SEPTEMBER = 9;
	public static final int OCTOBER = 10;
	public static final int NOVEMBER = 11;
	public static final int DECEMBER = 12;
	
	//是否需要考虑闰日，即表达式中月份为2月，并且天为29
	private boolean isNeedBissextile = false;
	//日程表达式
	private String[] timeFields = {"*","*","*","*","*","*","*"};
	//当前时间的时间计数器
	private Calendar currentTime = null;

	/**
	 * Splits on single spaces. Any value other than "*" that is not an integer makes
	 * Integer.parseInt throw NumberFormatException. Missing trailing fields stay "*", and an
	 * eighth field makes setField throw. Example: "0 30 8" fixes second 0, minutes 30 and hour 8.
	 */
	public TimeExpressionImpl(String expression) throws TimeExpressionParseException {
		String[] fields = expression.split(" ");
		if (fields.length > 0) {
			for (int i = 0; i < fields.length; i++) {
				setField(i, fields[i]);
			}
			
			//如果周有配置，将天置为通配
			if(!getField(WEEK).equals("*")) {
				// adjustWeek chooses the day itself, so a fixed day would conflict with it.
				setField(DAY,"*");
			}
			
			//检查天和月之间的关系是否正确
			checkDayAndMonth();
		}
	}

	/**
	 * Runs only when day and month are both fixed. Example: "0 0 0 31 4" (April 31) throws, while
	 * "0 0 0 29 2" passes and turns on leap-day handling.
	 */
	private void checkDayAndMonth() throws TimeExpressionParseException {
		if (!isVariable(DAY) && !isVariable(MONTH)) {
			//如果是2月，判断是否为29号，如果是的话，则记录需要考虑闰日
			if(Integer.parseInt(getField(MONTH)) == FEBRUARY && Integer.parseInt(getField(DAY)) == 29) {
				isNeedBissextile = true;
			}else {
				int count = getMaxDaysOfMonth(Integer.parseInt(getField(MONTH)));
				if (Integer.parseInt(getField(DAY)) > count) {
					throw new TimeExpressionParseException("the field \"" + getFieldName(DAY)
							+ "\" is out of range.");
				}
			}
		}
	}

	private int getMaxDaysOfMonth(int month) throws TimeExpressionParseException {
		switch (month) {
		case JANUARY:
			return 31;
		case FEBRUARY:
			return 28;
		case MARCH:
			return 31;
		case APRIL:
			return 30;
		case MAY:
			return 31;
		case JUNE:
			return 30;
		case JULY:
			return 31;
		case AUGUST:
			return 31;
		case SEPTEMBER:
			return 30;
		case OCTOBER:
			return 31;
		case NOVEMBER:
			return 30;
		case DECEMBER:
			return 31;
		default:
			throw new TimeExpressionParseException("Unkown month.");
		}
	}

	public String getFieldName(int index) {
		switch (index) {
		case SECOND:
			return "second";
		case MINUTES:
			return "minutes";
		case HOUR:
			return "hour";
		case DAY:
			return "day";
		case MONTH:
			return "month";
		case YEAR:
			return "year";
		case WEEK:
			return "week";
		default:
			return "unknow";
		}
	}

	/**
	 * The year may not be earlier than the clock's year at parse time.
	 */
	private void setField(int index, String value) throws TimeExpressionParseException {
		if (index >= 0 && index < timeFields.length) {
			if (!value.equals("*")) {
				boolean isError = false;
				int tmp = Integer.parseInt(value);
				switch (index) {
				case SECOND:
					if (tmp < 0 || tmp > 59) {
						isError = true;
					}
					break;
				case MINUTES:
					if (tmp < 0 || tmp > 59) {
						isError = true;
					}
					break;
				case HOUR:
					if (tmp < 0 || tmp > 23) {
						isError = true;
					}
					break;
				case DAY:
					if (tmp < 1 || tmp > 31) {
						isError = true;
					}
					break;
				case MONTH:
					if (tmp < 1 || tmp > 12) {
						isError = true;
					}
					break;
				case YEAR:
					Calendar tc = Calendar.getInstance();
					if (tmp < tc.get(Calendar.YEAR)) {
						isError = true;
					}
					break;
				case WEEK:
					if (tmp < 1 || tmp > 7) {
						isError = true;
					}
					break;
				}

				if (isError) {
					throw new TimeExpressionParseException("the field \"" + getFieldName(index) + "\" is out of range");
				}
			} 

			timeFields[index] = value;
		} else {
			throw new TimeExpressionParseException("the field is unkown");
		}
	}

	public String getField(int index) throws TimeExpressionParseException {
		if (index >= 0 && index < timeFields.length) {
			return timeFields[index];
		}
		throw new TimeExpressionParseException("the field is unkown");
	}

	private int getVariableFieldByIndex(int index) {
		if (index >= 1 && index < timeFields.length) {
			int count = 0;
			for (int i = 0; i < timeFields.length; i++) {
				if (timeFields[i].equals("*")) {
					if (++count == index) {
						return i;
					}
				}
			}

			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Index 0 fails the bounds check, so second is never free.
	 */
	private boolean isVariable(int index) {
		if (index >= 1 && index < timeFields.length) {
			if (timeFields[index].equals("*")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 用日程表达式中的固定值替换时间计数器中对应的域
	 */
	private void fillCalendar(Calendar c) throws TimeExpressionParseException {
		// Weekday is left out; adjustWeek handles it afterwards.
		for (int i = YEAR; i >= SECOND; i--) {
			if (!timeFields[i].equals("*")) {
				setCalendarValueByField(c, i, Integer.parseInt(timeFields[i]));
			}
		}
	}

	private int getCalendarValueByField(Calendar c, int index) throws TimeExpressionParseException {
		switch (index) {
		case SECOND:
			return c.get(Calendar.SECOND);
		case MINUTES:
			return c.get(Calendar.MINUTE);
		case HOUR:
			return c.get(Calendar.HOUR_OF_DAY);
		case DAY:
			return c.get(Calendar.DAY_OF_MONTH);
		case MONTH:
			return c.get(Calendar.MONTH) + 1;
		case YEAR:
			return c.get(Calendar.YEAR);
		case WEEK:
			// Calendar counts Sunday = 1; subtracting one and turning 0 into 7 gives Monday = 1 to
			// Sunday = 7.
			int tmp = c.get(Calendar.DAY_OF_WEEK) - 1;
			return tmp == 0 ? 7 : tmp;
		default:
			throw new TimeExpressionParseException("the field is unkown");
		}
	}

	private void setCalendarValueByField(Calendar c, int index, int value) throws TimeExpressionParseException {
		switch (index) {
		case SECOND:
			c.set(Calendar.SECOND, value);
			break;
		case MINUTES:
			c.set(Calendar.MINUTE, value);
			break;
		case HOUR:
			c.set(Calendar.HOUR_OF_DAY, value);
			break;
		case DAY:
			c.set(Calendar.DAY_OF_MONTH, value);
			break;
		case MONTH:
			c.set(Calendar.MONTH, value - 1);
			break;
		case YEAR:
			c.set(Calendar.YEAR, value);
			break;
		case WEEK:
			// Inverse mapping: Monday 1 becomes 2, and Sunday 7 becomes 8, which wraps to
			// Calendar's 1.
			int tmpValue = value + 1;
			tmpValue = (tmpValue > 7) ? 1 : tmpValue;
			c.set(Calendar.DAY_OF_WEEK, tmpValue);
			break;
		default:
			throw new TimeExpressionParseException("the field is unkown");
		}
	}

	/**
	 * 当日程表达式中周不是通配符时，调整天使其落在配置的周几上
	 */
	private boolean adjustWeek(Calendar c) throws TimeExpressionParseException {
		// Moves the day forward only, never back, then resets the free fields below day. Returns
		// false when the month ends first and no higher free field can be carried.
		int tmp = getCalendarValueByField(c, WEEK);
		int tmpWeek = Integer.parseInt(getField(WEEK));
		int tmpDay = 0;
		//如果一致，则不用调整
		if (tmp == tmpWeek) {
			return true;
		}
		
		//获取相差多少天
		int offset = (getMaxValue(c, WEEK)-tmp+tmpWeek)%getMaxValue(c, WEEK);

		// offset is the number of days forward, from 0 to 6. Example: Friday (5) to Monday (1)
		// gives (7 - 5 + 1) % 7 = 3.
		tmpDay = getCalendarValueByField(c, DAY) + offset;
		//需要调整天，那么需要检查是否需要滚动上一级时间
		if (tmpDay > getMaxValue(c, DAY)) {
			// Example: Friday the 30th of a 30-day month gives 33, so the next free field above
			// day is carried, the day becomes 1 and the search restarts.
			int hv = getHighVariableField(DAY);
			if (hv != -1 && rollUp(c, hv)) {
				setCalendarValueByField(c, DAY, getMinValue(c, DAY));
				resetLowVariableField(c, DAY);
				return adjustWeek(c);
			} else {
				return false;
			}
		} else {
			setCalendarValueByField(c, DAY, tmpDay);
			resetLowVariableField(c, DAY);
		}
		return true;
	}

	/**
	 * Stops before weekday. Example: from HOUR with day fixed and month "*", it returns MONTH.
	 */
	private int getHighVariableField(int index) {
		for (int i = index + 1; i < timeFields.length-1; i++) {
			if (isVariable(i)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * 判断是否为闰年
	 */
	private boolean checkBissextile(int bissextile) {
		if ((bissextile % 4 == 0 && bissextile % 100 != 0) || (bissextile % 400 == 0)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 从年year开始，在此后的4年中寻找第一个闰年
	 */
	private int findFirstBissextileYearFrom(int year) {
		int count = 1;
		if(checkBissextile(year)) {
			return year;
		}else {
			while(count <= 4) {
				if(checkBissextile(year + count)) {
					break;
				}
				count++;
			}
			
			assert(count <= 4);
			return year + count;
		}
	}

	/**
	 * 滚动时间计数器
	 */
	private boolean rollUp(Calendar c, int index) throws TimeExpressionParseException {
		// Steps the field by one. Past its maximum, it carries into the next higher free field and
		// sets this field to its minimum, returning false when no field can take the carry.
		// Example: minutes 59 with hour free becomes minute 0 of the next hour.
		int tmp = getCalendarValueByField(c, index);
		//如果有闰日的配置，并且当前的配置项为年，那么滚动时间需注意跳过非闰年
		if(index == YEAR && isNeedBissextile) {
			// With a fixed February 29, a leap year steps four ahead and any other year jumps to
			// the first leap year after it.
			if(checkBissextile((tmp))) {
				tmp = tmp + 4;
			}else {
				tmp = findFirstBissextileYearFrom(tmp);
			}
		}else {
			tmp = tmp + 1;
		}
		//如果超过这个域配置的最大值
		if (tmp > getMaxValue(c, index)) {
			int hv = getHighVariableField(index);
			//如果存在比这项更高级别的可变配置，需要将更高级别的域滚动
			//然后将此域重新初始化为最小值
			if (hv != -1 && rollUp(c, hv)) {
				setCalendarValueByField(c, index, getMinValue(c, index));
			} else {
				return false;
			}

		} else {
			//对域设值
			setCalendarValueByField(c, index, tmp);
		}

		return true;
	}

	/**
	 * 当某个域上面的域滚动时，那么比这个域低的各域均重置为最小值
	 */
	private void resetLowVariableField(Calendar c, int index) throws TimeExpressionParseException {
		for (int i = index - 1; i >= SECOND; i--) {
			if (isVariable(i)) {
				setCalendarValueByField(c, i, getMinValue(c, i));
			}
		}
	}

	/**
	 * Day uses the real length of the Calendar's month, so February gives 29 in a leap year.
	 */
	public int getMaxValue(Calendar c, int index) throws TimeExpressionParseException {
		switch (index) {
		case SECOND:
			return 59;
		case MINUTES:
			return 59;
		case HOUR:
			return 23;
		case DAY:
			return c.getActualMaximum(Calendar.DAY_OF_MONTH);
		case MONTH:
			return 12;
		case YEAR:
			return c.getActualMaximum(Calendar.YEAR);
		case WEEK:
			return 7;
		default:
			throw new TimeExpressionParseException("the field is unkown");
		}
	}

	public int getMinValue(Calendar c, int index) throws TimeExpressionParseException {
		switch (index) {
		case SECOND:
			return 0;
		case MINUTES:
			return 0;
		case HOUR:
			return 0;
		case DAY:
			return 1;
		case MONTH:
			return 1;
		case YEAR:
			return c.get(Calendar.YEAR);
		case WEEK:
			return 1;
		default:
			throw new TimeExpressionParseException("the field is unkown");
		}
	}

	/**
	 * The default lenient Calendar spills an oversized day into the next month (31 in a 30-day
	 * month reads back as 1). Setting it again therefore repeats until a month long enough holds
	 * it.
	 */
	private void adjustDayFlowOver(Calendar c) throws TimeExpressionParseException {
		if (!isVariable(DAY)) {
			int tmp = Integer.parseInt(getField(DAY));

			while (getCalendarValueByField(c, DAY) != tmp) {
				setCalendarValueByField(c, DAY, tmp);
			}
		}
	}

	/**
	 * 根据调度表达式生成第一次执行的时间
	 */
	private Calendar generateFirstTime() throws TimeExpressionParseException {
		// Only the highest fixed field that differs from now triggers the adjustment.
		boolean isDown = false;
		Calendar c = Calendar.getInstance();

		for (int i = YEAR; i >= SECOND; i--) {
			if (!getField(i).equals("*")) {
				int value = Integer.parseInt(getField(i));
				int sv = getCalendarValueByField(c, i);
				// 如果和当前时间不相同，则需要调整时间计数器
				if (value != sv) {
					//如果有闰日的配置，需判断当前配置是否是合法的配置
					if(isNeedBissextile) {
						//如果当前年份不是闰年，则判断年是否为通配
						if(!checkBissextile(getCalendarValueByField(c, YEAR))) {
							//如果年为通配，则调整年份为之后的第一个闰年
							if(isVariable(YEAR)) {
								setCalendarValueByField(c, YEAR, findFirstBissextileYearFrom(getCalendarValueByField(c, YEAR)));
								// Marks that the year has already moved forward, so the
								// passed-moment carry below is skipped.
								isDown = true;
							}else {
								return null;
							}
						}
					}
					fillCalendar(c);
					resetLowVariableField(c, i);
					//如果调整的时间小于当前执行时间，说明当前周期已经向前滚动，那么执行滚动
					if (!isDown && value < sv) {
						int hv = getHighVariableField(i);
						if (hv == -1 || !rollUp(c, hv)) {
							return null;
						}
					}

					adjustDayFlowOver(c);
					if (!getField(WEEK).equals("*") && !adjustWeek(c)) {
						return null;
					}

					return c;
				}
			}
		}

		// Every fixed field already equals now, so the current instant is returned.
		return c;
	}
	
	/**
	 * 计算此日程表达式中从下往上第一个可变配置所对应的域
	 */
	private int getFirstVariableField() {
		// Stops before week. Since SECOND is never variable, the lowest candidate is minutes.
		for(int i=SECOND;i<WEEK;i++){
			if(isVariable(i)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * 计算下一个执行时间
	 */
	private Calendar generateNextTime(Calendar c) throws TimeExpressionParseException {
		//寻找需要调整的时间项，从下往上方便时间的调整
		int needAdjustField = getFirstVariableField();
		
		// Example: for "0 30 8" the lowest free field is day, so each call adds a day.
		if (needAdjustField == -1 || !rollUp(c, needAdjustField)) {
			return null;
		}
		
		adjustDayFlowOver(c);
		if (!getField(WEEK).equals("*") && !adjustWeek(c)) {
			return null;
		}

		return c;
	}
	
	@Override
	public Date getNextTime() throws TimeExpressionParseException{
		// When a step yields null, currentTime is null again and the next call starts over from
		// generateFirstTime.
		if (currentTime == null) {
			currentTime = generateFirstTime();
		} else {
			currentTime = generateNextTime(currentTime);
		}

		if(currentTime != null) {
			return currentTime.getTime();
		}else {
			return null;
		}
	}
}
