// Stand-in for the IronSource mediation SDK's Placement (com.ironsource.mediationsdk.model), which is
// served only as an Android archive: the name of the placement a video was shown for and the name
// of its reward.
package com.ironsource.mediationsdk.model;

public class Placement {
    private final String placementName;
    private final String rewardName;

    public Placement(String placementName, String rewardName) {
        this.placementName = placementName;
        this.rewardName = rewardName;
    }

    public String getPlacementName() {
        return placementName;
    }

    public String getRewardName() {
        return rewardName;
    }
}
