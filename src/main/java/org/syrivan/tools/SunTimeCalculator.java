/*
 * Computes a day's sunrise and sunset in UTC for a coordinate with an approximate solar-position
 * formula worked in degrees. The public sunrise and sunset calls pass an event code (2 rise, 3
 * set) and a base calendar's date to calculateEventTime. That method runs the numbered steps from
 * day of year to a clock time, doing all angle work through the degree trig helpers and the local
 * conversions. Calls without a calendar use today's UTC date from utcBaseDate.
 */
package org.syrivan.tools;

import java.util.Calendar;
import java.util.TimeZone;

public class SunTimeCalculator {

    double sinDeg(double degree) {
        return Math.sin(toRadians(degree));
    }

    double cosDeg(double degree) {
        return Math.cos(toRadians(degree));
    }

    double tanDeg(double degree) {
        return Math.tan(toRadians(degree));
    }

    double atanDeg(double arg) {
        return toDegrees(Math.atan(arg));
    }

    double asinDeg(double arg) {
        return toDegrees(Math.asin(arg));
    }

    double acosDeg(double arg) {
        return toDegrees(Math.acos(arg));
    }

    /**
     * Only the year, month, day and time zone of this calendar are read by calculateEventTime, so
     * the hour chosen here does not change the result.
     */
    public Calendar utcBaseDate() {
         TimeZone tzUTC = TimeZone.getTimeZone("UTC");
        Calendar calendar = Calendar.getInstance(tzUTC);
        // today at 04:00:00.000 UTC
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY , 4);
        return calendar;
    }


    public Calendar sunrise(Calendar baseCalendar, Coordinate coordinate) {
        return calculateEventTime(0, 2, baseCalendar, coordinate);
    }

    public Calendar sunrise(Coordinate coordinate) {

        return sunrise(utcBaseDate(), coordinate);
    }

    public Calendar sunset(Calendar baseCalendar, Coordinate coordinate) {
        return calculateEventTime(0, 3, baseCalendar, coordinate);
    }

    public Calendar sunset(Coordinate coordinate) {

        return sunset(utcBaseDate(), coordinate);
    }

    /**
     * zenithType 0 selects 90.5 and any other value 96.0; both callers pass 0. sunRiseSet 2 means
     * sunrise and any other value sunset, choosing both the starting estimate and the hour-angle
     * branch.
     */
    private Calendar calculateEventTime(int zenithType, int sunRiseSet, Calendar baseCalendar, Coordinate coordinate) {

        int year = baseCalendar.get(Calendar.YEAR);
        //Calendar.MONTH ist 0-based
        int month = baseCalendar.get(Calendar.MONTH) + 1;
        int day = baseCalendar.get(Calendar.DATE);

        double zenith = zenithType == 0 ? 90.5 : 96.0;

        /* 1. first calculate the day of the year */
        double N1 = Math.floor(275.0 * month / 9.0);
        double N2 = Math.floor((month + 9) / 12.0);
        double N3 = (1 + Math.floor((year - 4 * Math.floor(year / 4.0) + 2) / 3));
        // N3 is 1 when the year divides by 4, else 2. For 1 March 2023: N1 = 91, N2 = 1, N3 = 2,
        // so N = 91 - 2 + 1 - 30 = 60; in 2024 N3 = 1 and N = 61.
        double N = N1 - (N2 * N3) + day - 30;

        /* 2. convert the longitude to hour value and calculate an approximate time */
        double lngHour = coordinate.getLongitude() / 15.0;
        // Longitude becomes hours at 15 degrees each (30 E gives 2), and the estimate starts at
        // 06:00 local for sunrise or 18:00 for sunset.
        double t = (sunRiseSet == 2) ? N + ((6 - lngHour) / 24) : N + ((18 - lngHour) / 24);

        /* 3. calculate the Sun's mean anomaly */
        double M = (0.9856 * t) - 3.289;

        /* 4. calculate the Sun's true longitude */
        double L = M + (1.916 * sinDeg(M)) + (0.020 * sinDeg(2 * M)) + 282.634;

        if (L < 0) {
            L += 360;
        } else if (L > 360) {
            L -= 360;
        }

        /* 5a. calculate the Sun's right ascension */
        double RA = atanDeg(0.91764 * tanDeg(L));

        if (RA < 0) {
            RA += 360;
        } else if (RA > 360) {
            RA -= 360;
        }

        /* 5b. right ascension value needs to be in the same quadrant as L */
        double Lquadrant = Math.floor(L / 90) * 90;
        double RAquadrant = Math.floor(RA / 90) * 90;
        // atan only returns -90..90, so RA is shifted into L's quadrant. Example: L = 100 gives RA
        // ≈ -79.1, then 280.9; the quadrants 90 and 270 differ by -180, giving about 100.9.
        RA += (Lquadrant - RAquadrant);

        /* 5c. right ascension value needs to be converted into hours */
        RA /= 15;

        /* 6. calculate the Sun's declination */
        double sinDec = 0.39782 * sinDeg(L);
        double cosDec = cosDeg(asinDeg(sinDec));

        /* 7a. calculate the Sun's local hour angle */
        double cosH = (cosDeg(zenith) - (sinDec * sinDeg(coordinate.getLatitude()))) / (cosDec * cosDeg(coordinate.getLatitude()));

        double H;

        // When |cosH| exceeds 1, acos yields NaN, which passes the later range checks and rounds
        // to 0 seconds, so the result reads 00:00.
        if (sunRiseSet == 2) {
            H = 360 - acosDeg(cosH);
        } else {
            H = acosDeg(cosH);
        }

        /* 7b. convert H into hours */
        H = H / 15;

        /* 8. calculate local mean time */
        double T = H + RA - (0.06571 * t) - 6.622;

        /* 9. adjust back to UTC */
        double localT = T - lngHour;

        if (localT < 0) {
            localT += 24;
        } else if (localT > 24) {
            localT -= 24;
        }

        // Example: localT = 5.5083 gives 19830 s, 330 min and 5 h; after the modulo, 30 s and 30
        // min. Seconds of 30 or more round up below, so 5:30 becomes 5:31.
        int seconds = (int)Math.round(localT*60*60);
        int minutes = seconds / 60;
        int hours = (int)Math.floor(minutes/60.0);

        seconds = seconds % 60;
        minutes = minutes % 60;
        hours = hours % 24;

        TimeZone utcZone = baseCalendar.getTimeZone();
        // A new calendar in the base calendar's own zone takes the base date and the computed hour
        // and minute; seconds are cleared and folded into the minute.
        Calendar utcBaseDate = Calendar.getInstance(utcZone);
        utcBaseDate.set(Calendar.DAY_OF_MONTH, day);
        utcBaseDate.set(Calendar.MONTH, month - 1);
        utcBaseDate.set(Calendar.YEAR, year);
        utcBaseDate.set(Calendar.SECOND, 0);
        utcBaseDate.set(Calendar.MINUTE, minutes);
        utcBaseDate.set(Calendar.HOUR_OF_DAY, hours);

        if (seconds >= 30) {
            utcBaseDate.add(Calendar.MINUTE, 1);
        }

        return utcBaseDate;
    }

    double toDegrees(double radians) {
        return (radians * 180) / Math.PI;
    }

    double toRadians(double degrees) {
        return (degrees * Math.PI) / 180;
    }
}
