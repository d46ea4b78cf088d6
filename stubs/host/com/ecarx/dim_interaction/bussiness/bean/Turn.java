// Stand-in for the cluster navigation SDK's turn bean (car system jar, absent here): the fields the app sets, read back by the cluster service.
package com.ecarx.dim_interaction.bussiness.bean;

public class Turn {
    private int turnState;
    private int arrow;
    private String streetName;
    private String distanceToNextGuidance;
    private String distance;
    private String timeEstimated;

    public void setTurnState(int turnState) {
        this.turnState = turnState;
    }

    public void setArrow2(int arrow) {
        this.arrow = arrow;
    }

    public void setStreetName3(String streetName) {
        this.streetName = streetName;
    }

    public void setDistanceToNextGuidance9(String distanceToNextGuidance) {
        this.distanceToNextGuidance = distanceToNextGuidance;
    }

    public void setDistance5(String distance) {
        this.distance = distance;
    }

    public void setTimeEstimated7(String timeEstimated) {
        this.timeEstimated = timeEstimated;
    }

    public int getTurnState() {
        return turnState;
    }

    public int getArrow() {
        return arrow;
    }

    public String getStreetName() {
        return streetName;
    }

    public String getDistanceToNextGuidance() {
        return distanceToNextGuidance;
    }

    public String getDistance() {
        return distance;
    }

    public String getTimeEstimated() {
        return timeEstimated;
    }
}
