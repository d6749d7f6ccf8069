package unnamed;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Optional;

/**
 * The schedule of a crontab line: its five time fields (minute, hour, day of month, month, day
 * of week), read with cron-utils' Unix cron definition. Throws IllegalArgumentException for an
 * expression that is not one.
 */
public class CronExpressionParser {

	private ExecutionTime executionTime;

	public CronExpressionParser(String cronExpression) {
		// The Unix definition has five fields with no seconds or year, so a six- or seven-field
		// Quartz form is rejected.
		CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX));
		executionTime = ExecutionTime.forCron(parser.parse(cronExpression));
	}

	/**
	 * The time (ms since the epoch) at which the schedule fires next, strictly after from, in
	 * from's time zone; Long.MAX_VALUE when it never fires again.
	 */
	public long getNextCronTime(Calendar from) {
		// Uses from's own zone, so "0 9 * * *" fires at 09:00 in that zone.
		ZonedDateTime start = ZonedDateTime.ofInstant(from.toInstant(), from.getTimeZone().toZoneId());
		Optional next = executionTime.nextExecution(start);
		if (!next.isPresent())
			return Long.MAX_VALUE;
		return ((ZonedDateTime) next.get()).toInstant().toEpochMilli();
	}
}
