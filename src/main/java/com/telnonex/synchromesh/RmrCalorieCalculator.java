package com.telnonex.synchromesh;

import com.telnonex.data.ActivityStore2;
import com.telnonex.data.GeoLocation;
import com.telnonex.data.Generator;
import com.telnonex.data.User;
import com.telnonex.info.records.StatsRecord;
import com.telnonex.logging.Logger2;

class RmrCalorieCalculator {
    private static final Logger2 log = Logger2.getLogger(RmrCalorieCalculator.class);
    
        /*
    	Mifflin St Jeor Equation
    	
    	Men
    	BMR = 10W+6.25H-5A+5
    			
    	Women
    	BMR = 10W+6.25H-5A-161
    	
    	where:
    	W = Weight in KG
    	H = Height in CM
    	A = Age in years
	 	*/
	
    // hourly resting calories plus up to 25% more for the non-idle part of the hour
    public static double calculate(final ActivityStore2 db, final StatsRecord rec, final GeoLocation gl, final Generator gen) {
        double calories = 0;
        final User u = db.userStore().defaultUser();
        if(u == null)
            return calories;

        if(!u.rmrEnabled())
            return calories;

        // formula gender attr
        double gmod = 5.0D; // male
        
        if(u.profile().isFemale())
            gmod = -161.0D; // female
        
        final double weightCalories = 10.0D * u.profile().weightKg();
        final double hoightCalories = 6.25D * u.profile().heightCm();
        final double ageCalories = 5.0D * u.profile().age();
        
        // Mifflin-St Jeor gives a daily figure; dividing by 24 gives the resting calories for one
        // hour. Example: male, 70 kg, 175 cm, 30 years: 700 + 1093.75 - 150 + 5 = 1648.75 per day,
        // about 68.7 per hour.
        calories = ((weightCalories + hoightCalories - ageCalories) + gmod) / 24.0D;
        
        int secondsIdle = rec.secondsIdle;
        // Seconds of the hour not counted as idle, rest or active are added to idle. A record over
        // 3600 seconds only logs a warning, and the raw idle count is kept.
        final int gap = 3600 - (rec.secondsIdle + rec.secondsRest + rec.secondsActive);
        if(gap >= 0)
            secondsIdle += gap; // give to the idle counter
        else
            log.warn("Stat record is " + -gap + " more than 3600 seconds!");
        
        final double modulation = 0.25D * calories;
        // Share of the hour not idle, clamped to 0..1. A fully idle hour adds nothing; an hour
        // with no idle adds the whole 25%.
        double adjustment = 1.0D - (Math.min((double)secondsIdle, 3600.0) / 3600.0);
        adjustment *= modulation;
        
        final double totalCalories = calories + adjustment;
        
        // A profile where age outweighs weight and height can give a negative value; that throws
        // here.
        if(totalCalories < 0) {
            throw new AssertionError();
        }
        
        return totalCalories;
    }
}
