package app.servertime;

import app.db.PreferenceStore;

import exceptions.SDKNotInitializedException;

import modules.serverTimeCorrectionModule.ServerTimeCorrectionData.CorrectionFactor;

import sdk.APIProvider;

/**
 * The class for getting Unix time stamp in milliseconds.
 */
public abstract class ServerTime {

    public static boolean offsetNegative;
    public static boolean applyCorrection = true;

    // Negates the correction factor when the flag is set
    private static int applySign(boolean difference, int correctionFactor) {
        return difference ? correctionFactor * -1 : correctionFactor;
    }


    /**
     * Gets the current Unix time stamp in milliseconds. If to is 0, the value gets shifted by the
     * stored correction factor.
     *
     * @return Unix time in milliseconds
     */
    public static long getServerTime(int to) {
        int correctionFactor = CorrectionFactor.getCorrectionFactor(
                PreferenceStore.getInstance(APIProvider.getContext())
        );
        long currentTime = System.currentTimeMillis();
        switch (to) {
            case 0:
                // Only to == 0 applies the factor, which is counted in seconds. For example, a
                // factor of 5 with offsetNegative false gives now + 5000 ms. An uninitialized SDK
                // throws here, where getTimeWithOffset would not.
                return currentTime + applySign(offsetNegative, correctionFactor) * 1000;
            default:
                return currentTime;
        }
    }

    public static long getTimeWithOffset(boolean difference, long time) {
        int correctionFactor = 0;
        try {
            correctionFactor = CorrectionFactor.getCorrectionFactor(
                    PreferenceStore.getInstance(APIProvider.getContext())
            );
        } catch (SDKNotInitializedException e) {
            // If the SDK is not initialized, the factor stays 0 and the time is returned
            // unchanged.
            e.printStackTrace();
        }
        return time + applySign(difference, correctionFactor) * 1000;
    }

    public static void setServerTimeOffset(long serverTime) { // (serverTime - client time) in seconds is stored
        long localTime = System.currentTimeMillis();
        // Integer division truncates toward zero, so the sub-second part is lost. A server 2999 ms
        // ahead stores 2, and one 1500 ms behind stores -1.
        long difference = (serverTime - localTime) / 1000;
        CorrectionFactor.setCorrectionFactor(PreferenceStore.getInstance(APIProvider.getContext()), Long.valueOf(difference).intValue());
    }

    public static long getAdjustedTime(long time) {
        // applyCorrection starts true, which negates the factor: with a factor of 5, time T
        // becomes T - 5000.
        return getTimeWithOffset(applyCorrection, time);
    }
}
