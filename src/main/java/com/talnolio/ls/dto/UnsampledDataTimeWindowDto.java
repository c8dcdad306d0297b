package com.talnolio.ls.dto;

import java.util.Calendar;

/**
 * Start and end of the data not yet sampled; either may be null.
 */
public class UnsampledDataTimeWindowDto {

    private final Calendar unsampledDataStart;
    private final Calendar unsampledDataEnd;

    public UnsampledDataTimeWindowDto(Calendar unsampledDataStart, Calendar unsampledDataEnd) {
        this.unsampledDataStart = unsampledDataStart;
        this.unsampledDataEnd = unsampledDataEnd;
    }

    public Calendar getUnsampledDataStart() {
        return unsampledDataStart;
    }

    public Calendar getUnsampledDataEnd() {
        return unsampledDataEnd;
    }
}
