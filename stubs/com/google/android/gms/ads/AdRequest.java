// Stand-in for the Google Mobile Ads SDK, which is not served here and is not rebuilt: it lets the
// app's ad code run and logs what it was asked to do.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/** An ad request: only the test devices it names. */
public class AdRequest {

    private final List<String> testDevices;

    private AdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    @Override
    public String toString() {
        return "test devices " + testDevices;
    }

    public static class Builder {

        private final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new ArrayList<>(testDevices));
        }
    }
}
