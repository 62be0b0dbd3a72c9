/*
 * Supplies two fixed 11-entry tables of negative thresholds, one value for each index from 0 to
 * 10. Both getters fill and return the same ranges array, so the second call overwrites what the
 * first returned. A caller needing both tables must copy the first result before calling the other
 * getter.
 */
package com.elsatec.rackpro;

/*
This is the class to manage distance of the devices.
 */
public class BluetoothDistance {
    /**
     * Shared by both getters; it holds zeros until one of them runs.
     */
    int[] ranges = new int[11];

    /**
     * The numerically lower table: at every index its value is at or below the getMinRanges value,
     * e.g. index 3 gives -45 against -43.
     */
    public int[] getMaxRanges(){
        for(int j = 0; j < 11; j=j+1){
            switch (j){
                case 0:
                    ranges[j] = -35;
                    break;
                case 1:
                    ranges[j] = -37;
                    break;
                case 2:
                    ranges[j] = -41;
                    break;
                case 3:
                    ranges[j] = -45;
                    break;
                case 4:
                    ranges[j] = -49;
                    break;
                case 5:
                    ranges[j] = -53;
                    break;
                case 6:
                    ranges[j] = -59;
                    break;
                case 7:
                    ranges[j] = -61;
                    break;
                case 8:
                    ranges[j] = -65;
                    break;
                case 9:
                    ranges[j] = -69;
                    break;
                case 10:
                    ranges[j] = -70;
                    break;
            }
        }
        return ranges;
    }

    /**
     * Each entry sits 2 above the getMaxRanges entry, except index 6 (-55 against -59, a gap of 4)
     * and index 10 (-67 against -70, a gap of 3). Indices 9 and 10 both hold -67.
     */
    public int[] getMinRanges(){
        for(int j = 0; j < 11; j=j+1){
            switch (j){
                case 0:
                    ranges[j] = -33;
                    break;
                case 1:
                    ranges[j] = -35;
                    break;
                case 2:
                    ranges[j] = -39;
                    break;
                case 3:
                    ranges[j] = -43;
                    break;
                case 4:
                    ranges[j] = -47;
                    break;
                case 5:
                    ranges[j] = -51;
                    break;
                case 6:
                    ranges[j] = -55;
                    break;
                case 7:
                    ranges[j] = -59;
                    break;
                case 8:
                    ranges[j] = -63;
                    break;
                case 9:
                    ranges[j] = -67;
                    break;
                case 10:
                    ranges[j] = -67;
                    break;
            }
        }
        return ranges;
    }
}
