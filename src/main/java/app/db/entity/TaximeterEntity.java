package app.db.entity;

public class TaximeterEntity implements Identifiable {
    public int id;
    public boolean paused, moving, standTimeActive;
    public float speed, distance;
    public long price;
    public int standTime, stopTime, waitTime, allTime;
    public String distanceCost, standCost, description;

    @Override
    public Integer getId() {
        return id;
    }
}
