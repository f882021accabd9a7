// Stand-in for the Localytics SDK's push campaign: the attributes are the push message's values.
package com.localytics.android;

import java.util.Map;

public class PushCampaign {
    private final Map<String, String> attributes;

    PushCampaign(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
