/*
 * Holds either the hour window the seats sampler should sample next, as start and end calendars,
 * or a flag telling it to skip this run. skipNextSampling() builds the skip form, while a caller
 * building the window form sets both times through the setters and leaves the flag false.
 */
package com.talnolio.ls.dto;

import java.util.Calendar;

/**
 * The hour window the seats sampler samples next, or the flag that it skips this run.
 */
public class SamplerTimeWindowDto {

    private Calendar samplingStartTime;
    private Calendar samplingEndTime;
    private boolean skipNextSampling;

    public SamplerTimeWindowDto() {
    }

    /**
     * Both times stay null in this form, so a caller reads the flag before the times.
     */
    public static SamplerTimeWindowDto skipNextSampling() {
        SamplerTimeWindowDto dto = new SamplerTimeWindowDto();
        dto.skipNextSampling = true;
        return dto;
    }

    public Calendar getSamplingStartTime() {
        return samplingStartTime;
    }

    public void setSamplingStartTime(Calendar samplingStartTime) {
        this.samplingStartTime = samplingStartTime;
    }

    public Calendar getSamplingEndTime() {
        return samplingEndTime;
    }

    public void setSamplingEndTime(Calendar samplingEndTime) {
        this.samplingEndTime = samplingEndTime;
    }

    public boolean getSkipNextSampling() {
        return skipNextSampling;
    }
}
