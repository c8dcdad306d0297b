package com.talnolio.ls.service;

import com.talnolio.ls.dto.SamplerTimeWindowDto;
import com.talnolio.ls.dto.UnsampledDataTimeWindowDto;
import com.talnolio.ls.util.CalendarUtil;

import java.util.Calendar;

import lombok.extern.slf4j.Slf4j;

/**
 * A calculator service that is responsible for determining the time window for chart samples.
 */
@Slf4j
public class SamplerTimeWindowCalculator {

    /**
     * The sampling is performed in hours - it either samples one chart-hour or skips an hour.
     * All time windows (start and end) are built in hour precision.
     *
     * The sampling window is calculated by comparing the unsampled data window (timeWindowDto)
     * and the current date/time
     *
     * @param now current time (user provided for test-ability)
     * @param timeWindowDto contains information about the start and end of the data that is not yet sampled
     */
    public static SamplerTimeWindowDto calculateSamplerTimeWindowImpl(UnsampledDataTimeWindowDto timeWindowDto, Calendar now) {
        // Result: start is unsampledDataStart cut to the hour. End is the smallest of
        // unsampledDataEnd cut to the hour plus 1h, now cut to the hour, and start plus 1h.
        Calendar unsampledDataStart = timeWindowDto.getUnsampledDataStart();
        Calendar unsampledDataEnd = timeWindowDto.getUnsampledDataEnd();

        log.debug("Calculating sampler timeWindow based on: unsampledDataStart = {}, unsampledDataEnd = {}, now = {}",
                CalendarUtil.toStringWithTime(unsampledDataStart),
                CalendarUtil.toStringWithTime(unsampledDataEnd),
                CalendarUtil.toStringWithTime(now));

        // calculate samplingStartTime
        Calendar startTime = unsampledDataStart;
        // No unsampled data means nothing to sample.
        if (startTime == null) {
            return SamplerTimeWindowDto.skipNextSampling();
        }
        startTime = CalendarUtil.truncateToHours(startTime);

        // calculate samplingEndTime
        Calendar endTime = unsampledDataEnd;
        endTime = CalendarUtil.truncateToHours(endTime);
        // add an hour just to make sure that we cover the whole time range
        endTime.add(Calendar.HOUR_OF_DAY, 1);

        // Cloned so that truncation cannot alter the caller's now.
        Calendar nowMinusMinute = (Calendar) now.clone();
        nowMinusMinute = CalendarUtil.truncateToHours(nowMinusMinute);

        // don't sample beyond the start of the current hour
        if (nowMinusMinute.before(endTime)) {
            // Example: start 10:20, end 13:45, now 14:10. Start is 10:00; end becomes 14:00 here
            // and 11:00 below, giving 10:00–11:00.
            endTime = nowMinusMinute;
        }

        // we can sample a max of one hour per sampler run (as the current chart is "per hour" resolution)
        Calendar samplingStartTimePlus1Hour = (Calendar) startTime.clone();
        samplingStartTimePlus1Hour.add(Calendar.HOUR_OF_DAY, 1);

        // sampling time can't be bigger than 1 hour
        if (endTime.after(samplingStartTimePlus1Hour)) {
            // Each run covers at most one chart hour. A backlog is worked off one hour per run.
            endTime = samplingStartTimePlus1Hour;
        }

        // sanity check
        if (startTime != null && !startTime.before(endTime)) {
            // Example: start 14:05 and now 14:30 give 14:00 for both ends, so this run is skipped
            // until the next hour begins.
            log.debug("skipping a run where 'samplingFloatStartTime < samplingFloatEndTime' would not be satisfied (samplingStartTime = {}, samplingEndTime = {})",
                    CalendarUtil.toStringWithTime(startTime), CalendarUtil.toStringWithTime(endTime));
            return SamplerTimeWindowDto.skipNextSampling();
        }

        SamplerTimeWindowDto windowDto = new SamplerTimeWindowDto();
        windowDto.setSamplingStartTime(startTime);
        windowDto.setSamplingEndTime(endTime);

        return windowDto;
    }


}
