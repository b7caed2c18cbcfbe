/*
 * Plain holder grouping a User.Detailed with the Settings, Subscription and Balance types nested
 * below.
 */
package com.veldator.android.model;

@SuppressWarnings("unused")
public class Me {

    public User.Detailed user;
    public Settings settings;
    public Subscription subscription;
    public Balance balance;

    public static class Subscription {
        /**
         * undo is private behind a getter and setter while the other fields are public; a new
         * Subscription has undo false, type null and until 0.
         */
        private boolean undo;
        public enum Type { none, plus }
        public Type type;
        public long until;

        public void setUndo(boolean undo) {
            this.undo = undo;
        }
        public boolean getUndo() {
            return undo;
        }
    }

    public static class Settings {

        /**
         * Only ageVisible and distanceVisible go through accessors; the other settings are public
         * fields that callers read and set directly.
         */
        private boolean ageVisible;
        private boolean distanceVisible;
        public boolean snapVisible;
        public boolean schoolVisible;
        public boolean workVisible;
        public User.Gender matchGender;
        public int matchAgeTo;
        public int matchAgeFrom;
        public int matchDistance;
        public boolean matchSearchable;
        public boolean pushLike;
        public boolean pushMatch;
        public boolean pushMessage;
        public boolean pushBump;

        public void setAgeVisible(boolean visible) {
            this.ageVisible = visible;
        }
        public boolean getAgeVisible() {
            return this.ageVisible;
        }

        public void setDistanceVisible(boolean visible) {
            this.distanceVisible = visible;
        }
        public boolean getDistanceVisible() {
            return this.distanceVisible;
        }
    }

    public static class Balance {
        public int superSmashes;
        public int boosts;
    }
}
