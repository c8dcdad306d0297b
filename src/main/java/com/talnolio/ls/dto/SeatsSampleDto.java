package com.talnolio.ls.dto;

import java.util.Calendar;

/**
 * The newest hourly seats sample: its time and the seats in use summed over the tokens.
 */
public class SeatsSampleDto {

    private final Calendar sampleTime;
    private final int seatsSum;

    public SeatsSampleDto(Calendar sampleTime, int seatsSum) {
        this.sampleTime = sampleTime;
        this.seatsSum = seatsSum;
    }

    public Calendar getSampleTime() {
        return sampleTime;
    }

    public int getSeatsSum() {
        return seatsSum;
    }
}
