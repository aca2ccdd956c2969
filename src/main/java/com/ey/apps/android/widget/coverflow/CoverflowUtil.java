/*
 * Scales startingScale by the cube of positionX's closeness to the width's middle. For width 400,
 * positionX 200 gives the full startingScale and positionX 0 gives one eighth.
 */
package com.ey.apps.android.widget.coverflow;

public class CoverflowUtil
{
    public static float calculateScale(float positionX, float coverflowWidth, float startingScale) {

        float adjustedMaxFocalDistance = Math.abs(coverflowWidth);
        float diffFromFocal = Math.abs(adjustedMaxFocalDistance/2-positionX);
        float linearPercentage = (adjustedMaxFocalDistance-diffFromFocal)/adjustedMaxFocalDistance;

        return (float)(startingScale*Math.pow(linearPercentage, 3));



    }
}
