/*
 * Gives callers typed methods for recording named events per screen, all funneled into one Bridge.
 * The constructor builds one object per screen and hands each the same bridge. Every event method
 * calls Bridge.sendEvent with its screen's fixed name and an event string equal to the method's
 * own name. Events without arguments pass null as params. Events with an argument build a fresh
 * one-entry HashMap, and enum arguments are reduced to their lowercase plain string first. Screens
 * with no events still get a field, so every screen is reachable the same way.
 */
package com.veldator.android.util;

import java.util.HashMap;

public final class ALLayer {
    /**
     * All screen fields are final and assigned once in the constructor, so one ALLayer keeps the
     * same screen objects for its lifetime.
     */
    public final Gender gender;
    public final Chat chat;
    public final Login login;
    public final GenderAbilities genderabilities;
    public final Tips tips;
    public final InApp inapp;
    public final Subscription subscription;
    public final TabsContainer tabscontainer;
    public final Map map;
    public final Boosts boosts;
    public final InfoLocation infolocation;
    public final Profile profile;
    public final Settings settings;
    public final SettingsGender settingsgender;
    public final PreviewProfile previewprofile;
    public final ProfileEdit profileedit;
    public final Bumps bumps;
    public final NewMatch newmatch;
    public final Matches matches;
    public final Global global;
    public final Notifications notifications;
    public final Reactions reactions;

    /**
     * Receives every event. screenName is the Screen's fixed name, and params is either null or a
     * map holding one key with a String, Integer or Boolean value, possibly null for the boxed
     * types.
     */
    public interface Bridge {
        /**
         * Spelled as java.util.Map because the nested Map screen class shadows that name
         * throughout ALLayer.
         */
        void sendEvent(String screenName, String eventName, java.util.Map<String, Object> params);
    }

    /**
     * Private, so only screens nested here can extend it; name and bridge are fixed per instance
     * and read by every event method.
     */
    private static class Screen {
        protected final String name;

        protected final Bridge bridge;

        protected Screen(String name, Bridge bridge) {
            this.name = name;
            this.bridge = bridge;
        }

    }

    public static final class Gender extends Screen {
        /**
         * Each screen constructor is private, so only ALLayer's constructor creates screens,
         * always with the shared bridge.
         */
        private Gender(final Bridge bridge) {
            super("Gender", bridge);
        }


        public final void tapContinue() {

            bridge.sendEvent(name, "tapContinue", null);

        }

        /**
         * The plain value is what the bridge receives; MALE is sent as "male", never as the
         * constant name.
         */
        public enum selectGender_gender {
            MALE("male"),
            FEMALE("female");

            private final String plain;

            selectGender_gender(final String plain) {
                this.plain = plain;

            }
        }

        /**
         * A null gender throws NullPointerException on gender.plain before anything is sent.
         */
        public final void selectGender(selectGender_gender gender) {
            // A new map per call means no map instance is shared between events handed to the
            // bridge.
            java.util.Map<String, Object> params = new HashMap<>();
            params.put("gender", gender.plain);
            bridge.sendEvent(name, "selectGender", params);

        }

    }

    /**
     * Has no events; it exists so the screen set is complete for callers.
     */
    public static final class Chat extends Screen {
        private Chat(final Bridge bridge) {
            super("Chat", bridge);
        }


    }

    public static final class Login extends Screen {
        private Login(final Bridge bridge) {
            super("Login", bridge);
        }


        public final void tapLogin() {

            bridge.sendEvent(name, "tapLogin", null);

        }

        public final void succussefulLogin() {

            bridge.sendEvent(name, "succussefulLogin", null);

        }

        /**
         * error goes in unchanged, and a null error is kept as a null value, since HashMap accepts
         * null values.
         */
        public final void unsuccessefulLogin(String error) {
            java.util.Map<String, Object> params = new HashMap<>();
            params.put("error", error);
            bridge.sendEvent(name, "unsuccessefulLogin", params);

        }

        public final void fbCancel() {

            bridge.sendEvent(name, "fbCancel", null);

        }

        public final void fbError(String info) {
            java.util.Map<String, Object> params = new HashMap<>();
            params.put("info", info);
            bridge.sendEvent(name, "fbError", params);

        }

        /**
         * index is boxed, so a null index is sent as a null value rather than failing.
         */
        public final void scrollEducationPage(Integer index) {
            java.util.Map<String, Object> params = new HashMap<>();
            params.put("index", index);
            bridge.sendEvent(name, "scrollEducationPage", params);

        }

    }

    public static final class GenderAbilities extends Screen {
        private GenderAbilities(final Bridge bridge) {
            super("GenderAbilities", bridge);
        }


        public final void tapLetsGo() {

            bridge.sendEvent(name, "tapLetsGo", null);

        }

    }

    public static final class Tips extends Screen {
        private Tips(final Bridge bridge) {
            super("Tips", bridge);
        }

        /**
         * Same constants as tapNotNow_type, but a separate type, so a value of one cannot be
         * passed to the other method.
         */
        public enum tapTips_type {
            SMASH("smash"),
            VELDATOR("veldator"),
            BOOST("boost"),
            PASS("pass"),
            UNDO("undo");

            private final String plain;

            tapTips_type(final String plain) {
                this.plain = plain;

            }
        }

        /**
         * With SMASH this sends screen "Tips", event "tapTips", params {type=smash}.
         */
        public final void tapTips(tapTips_type type) {
            java.util.Map<String, Object> params = new HashMap<>();
            params.put("type", type.plain);
            bridge.sendEvent(name, "tapTips", params);

        }

        public enum tapNotNow_type {
            SMASH("smash"),
            VELDATOR("veldator"),
            BOOST("boost"),
            PASS("pass"),
            UNDO("undo");

            private final String plain;

            tapNotNow_type(final String plain) {
                this.plain = plain;

            }
        }

        public final void tapNotNow(tapNotNow_type type) {
            java.util.Map<String, Object> params = new HashMap<>();
            params.put("type", type.plain);
            bridge.sendEvent(name, "tapNotNow", params);

        }

    }

    public static final class InApp extends Screen {
        private InApp(final Bridge bridge) {
            super("InApp", bridge);
        }


    }

    public static final class Subscription extends Screen {
        private Subscription(final Bridge bridge) {
            super("Subscription", bridge);
        }


    }

    public static final class TabsContainer extends Screen {
        private TabsContainer(final Bridge bridge) {
            super("TabsContainer", bridge);
        }

        /**
         * Mirrors scrollToTab_type; keeping them separate ties each enum to exactly one event.
         */
        public enum tapTab_type {
            PROFILE("profile"),
            MAP("map"),
            BUMPS("bumps"),
            MATCHES("matches");

            private final String plain;

            tapTab_type(final String plain) {
                this.plain = plain;

            }
        }

        /**
         * With MAP this sends screen "TabsContainer", event "tapTab", params {type=map}.
         */
        public final void tapTab(tapTab_type type) {
            java.util.Map<String, Object> params = new HashMap<>();
            params.put("type", type.plain);
            bridge.sendEvent(name, "tapTab", params);

        }

        public enum scrollToTab_type {
            PROFILE("profile"),
            MAP("map"),
            BUMPS("bumps"),
            MATCHES("matches");

            private final String plain;

            scrollToTab_type(final String plain) {
                this.plain = plain;

            }
        }

        public final void scrollToTab(scrollToTab_type type) {
            java.util.Map<String, Object> params = new HashMap<>();
            params.put("type", type.plain);
            bridge.sendEvent(name, "scrollToTab", params);

        }

    }

    /**
     * This class's name shadows java.util.Map inside ALLayer, which is why every params
     * declaration spells out java.util.Map.
     */
    public static final class Map extends Screen {
        private Map(final Bridge bridge) {
            super("Map", bridge);
        }


        public final void tapTurnOnPermission() {

            bridge.sendEvent(name, "tapTurnOnPermission", null);

        }

        public final void tapOpenSettings() {

            bridge.sendEvent(name, "tapOpenSettings", null);

        }

        public final void tapBoost() {

            bridge.sendEvent(name, "tapBoost", null);

        }

        public final void successfulBoost() {

            bridge.sendEvent(name, "successfulBoost", null);

        }

        public final void tapZoom() {

            bridge.sendEvent(name, "tapZoom", null);

        }

        /**
         * tapCluster_type, tapPinPreview_type and tapPin_type share the values bump and boost but
         * stay distinct per event.
         */
        public enum tapCluster_type {
            BUMP("bump"),
            BOOST("boost");

            private final String plain;

            tapCluster_type(final String plain) {
                this.plain = plain;

            }
        }

        public final void tapCluster(tapCluster_type type) {
            java.util.Map<String, Object> params = new HashMap<>();
            params.put("type", type.plain);
            bridge.sendEvent(name, "tapCluster", params);

        }

        public enum tapPinPreview_type {
            BUMP("bump"),
            BOOST("boost");

            private final String plain;

            tapPinPreview_type(final String plain) {
                this.plain = plain;

            }
        }

        /**
         * With BOOST this sends screen "Map", event "tapPinPreview", params {type=boost}.
         */
        public final void tapPinPreview(tapPinPreview_type type) {
            java.util.Map<String, Object> params = new HashMap<>();
            params.put("type", type.plain);
            bridge.sendEvent(name, "tapPinPreview", params);

        }

        public enum tapPin_type {
            BUMP("bump"),
            BOOST("boost");

            private final String plain;

            tapPin_type(final String plain) {
                this.plain = plain;

            }
        }

        public final void tapPin(tapPin_type type) {
            java.util.Map<String, Object> params = new HashMap<>();
            params.put("type", type.plain);
            bridge.sendEvent(name, "tapPin", params);

        }

    }

    public static final class Boosts extends Screen {
        private Boosts(final Bridge bridge) {
            super("Boosts", bridge);
        }


    }

    public static final class InfoLocation extends Screen {
        private InfoLocation(final Bridge bridge) {
            super("InfoLocation", bridge);
        }


        public final void tapGotIt() {

            bridge.sendEvent(name, "tapGotIt", null);

        }

    }

    public static final class Profile extends Screen {
        private Profile(final Bridge bridge) {
            super("Profile", bridge);
        }


        public final void tapPinPhoto() {

            bridge.sendEvent(name, "tapPinPhoto", null);

        }

        public final void tapSettings() {

            bridge.sendEvent(name, "tapSettings", null);

        }

        public final void tapEdit() {

            bridge.sendEvent(name, "tapEdit", null);

        }

        public final void tapBoosts() {

            bridge.sendEvent(name, "tapBoosts", null);

        }

        public final void tapSuperSmashes() {

            bridge.sendEvent(name, "tapSuperSmashes", null);

        }

        public final void tapMySmashPlus() {

            bridge.sendEvent(name, "tapMySmashPlus", null);

        }

    }

    /**
     * Holds the most events of any screen here; the notification toggles each send their state
     * under the key "enabled".
     */
    public static final class Settings extends Screen {
        private Settings(final Bridge bridge) {
            super("Settings", bridge);
        }


        public final void tapSmashPlus() {

            bridge.sendEvent(name, "tapSmashPlus", null);

        }

        public final void tapGetSuperSmashes() {

            bridge.sendEvent(name, "tapGetSuperSmashes", null);

        }

        public final void tapGetBoosts() {

            bridge.sendEvent(name, "tapGetBoosts", null);

        }

        /**
         * enabled is boxed, so a null state reaches the bridge as a null value.
         */
        public final void tapEnableMeInSmash(Boolean enabled) {
            java.util.Map<String, Object> params = new HashMap<>();
            params.put("enabled", enabled);
            bridge.sendEvent(name, "tapEnableMeInSmash", params);

        }

        public final void tapNotificationsNewBumps(Boolean enabled) {
            java.util.Map<String, Object> params = new HashMap<>();
            params.put("enabled", enabled);
            bridge.sendEvent(name, "tapNotificationsNewBumps", params);

        }

        public final void tapNotificationsNewSmashes(Boolean enabled) {
            java.util.Map<String, Object> params = new HashMap<>();
            params.put("enabled", enabled);
            bridge.sendEvent(name, "tapNotificationsNewSmashes", params);

        }

        public final void tapNotificationsNewMessages(Boolean enabled) {
            java.util.Map<String, Object> params = new HashMap<>();
            params.put("enabled", enabled);
            bridge.sendEvent(name, "tapNotificationsNewMessages", params);

        }

        public final void tapProvideFeedback() {

            bridge.sendEvent(name, "tapProvideFeedback", null);

        }

        public final void tapShareSmashApp() {

            bridge.sendEvent(name, "tapShareSmashApp", null);

        }

        public final void tapRateSmashApp() {

            bridge.sendEvent(name, "tapRateSmashApp", null);

        }

        public final void tapTermsOfService() {

            bridge.sendEvent(name, "tapTermsOfService", null);

        }

        public final void tapPrivacyPolicy() {

            bridge.sendEvent(name, "tapPrivacyPolicy", null);

        }

        public final void tapLicenses() {

            bridge.sendEvent(name, "tapLicenses", null);

        }

        public final void tapLogout() {

            bridge.sendEvent(name, "tapLogout", null);

        }

        public final void didLogout() {

            bridge.sendEvent(name, "didLogout", null);

        }

        public final void tapDeleteAccount() {

            bridge.sendEvent(name, "tapDeleteAccount", null);

        }

        public final void tapResyncFacebookAccount() {

            bridge.sendEvent(name, "tapResyncFacebookAccount", null);

        }

    }

    public static final class SettingsGender extends Screen {
        private SettingsGender(final Bridge bridge) {
            super("SettingsGender", bridge);
        }


    }

    public static final class PreviewProfile extends Screen {
        private PreviewProfile(final Bridge bridge) {
            super("PreviewProfile", bridge);
        }


        public final void tapBack() {

            bridge.sendEvent(name, "tapBack", null);

        }

        public final void tapEdit() {

            bridge.sendEvent(name, "tapEdit", null);

        }

        /**
         * Same shape as scrollEducationPage: the key "index" carries the boxed position, null
         * included.
         */
        public final void scrollAvatar(Integer index) {
            java.util.Map<String, Object> params = new HashMap<>();
            params.put("index", index);
            bridge.sendEvent(name, "scrollAvatar", params);

        }

        public final void tapBump() {

            bridge.sendEvent(name, "tapBump", null);

        }

        public final void scrollBump() {

            bridge.sendEvent(name, "scrollBump", null);

        }

        public final void tapInstagramAccount() {

            bridge.sendEvent(name, "tapInstagramAccount", null);

        }

        public final void tapInstItem() {

            bridge.sendEvent(name, "tapInstItem", null);

        }

        public final void tapActionSmash() {

            bridge.sendEvent(name, "tapActionSmash", null);

        }

        public final void tapActionVeldaTor() {

            bridge.sendEvent(name, "tapActionVeldaTor", null);

        }

        public final void tapActionPass() {

            bridge.sendEvent(name, "tapActionPass", null);

        }

        public final void tapRecommended() {

            bridge.sendEvent(name, "tapRecommended", null);

        }

        public final void tapReport() {

            bridge.sendEvent(name, "tapReport", null);

        }

        public final void tapSpotifyAccount() {

            bridge.sendEvent(name, "tapSpotifyAccount", null);

        }

        public final void tapYouTubeItem() {

            bridge.sendEvent(name, "tapYouTubeItem", null);

        }

        public final void tapSnapchat() {

            bridge.sendEvent(name, "tapSnapchat", null);

        }

    }

    public static final class ProfileEdit extends Screen {
        private ProfileEdit(final Bridge bridge) {
            super("ProfileEdit", bridge);
        }


    }

    public static final class Bumps extends Screen {
        private Bumps(final Bridge bridge) {
            super("Bumps", bridge);
        }


        public final void performRefreshBumps() {

            bridge.sendEvent(name, "performRefreshBumps", null);

        }

        public final void didRefreshBumps() {

            bridge.sendEvent(name, "didRefreshBumps", null);

        }

    }

    public static final class NewMatch extends Screen {
        private NewMatch(final Bridge bridge) {
            super("NewMatch", bridge);
        }


        public final void tapSendMessage() {

            bridge.sendEvent(name, "tapSendMessage", null);

        }

        public final void tapKeepSmashing() {

            bridge.sendEvent(name, "tapKeepSmashing", null);

        }

        public final void tapTellYourFriends() {

            bridge.sendEvent(name, "tapTellYourFriends", null);

        }

    }

    public static final class Matches extends Screen {
        private Matches(final Bridge bridge) {
            super("Matches", bridge);
        }


    }

    public static final class Global extends Screen {
        private Global(final Bridge bridge) {
            super("Global", bridge);
        }


        public final void tapUndo() {

            bridge.sendEvent(name, "tapUndo", null);

        }

        public final void successfulUndo() {

            bridge.sendEvent(name, "successfulUndo", null);

        }

    }

    public static final class Notifications extends Screen {
        private Notifications(final Bridge bridge) {
            super("Notifications", bridge);
        }


    }

    public static final class Reactions extends Screen {
        private Reactions(final Bridge bridge) {
            super("Reactions", bridge);
        }

        /**
         * The type key carries "visible" or "invisible".
         */
        public enum tapReaction_type {
            VISIBLE("visible"),
            INVISIBLE("invisible");

            private final String plain;

            tapReaction_type(final String plain) {
                this.plain = plain;

            }
        }

        /**
         * A null type throws NullPointerException on type.plain before the bridge is called.
         */
        public final void tapReaction(tapReaction_type type) {
            java.util.Map<String, Object> params = new HashMap<>();
            params.put("type", type.plain);
            bridge.sendEvent(name, "tapReaction", params);

        }

        public final void performRefreshReactions() {

            bridge.sendEvent(name, "performRefreshReactions", null);

        }

        public final void didRefreshedReactions() {

            bridge.sendEvent(name, "didRefreshedReactions", null);

        }

    }

    /**
     * bridge is not checked here, so a null bridge only fails, with NullPointerException, when the
     * first event is sent.
     */
    public ALLayer(Bridge bridge) {
        gender = new Gender(bridge);
        chat = new Chat(bridge);
        login = new Login(bridge);
        genderabilities = new GenderAbilities(bridge);
        tips = new Tips(bridge);
        inapp = new InApp(bridge);
        subscription = new Subscription(bridge);
        tabscontainer = new TabsContainer(bridge);
        map = new Map(bridge);
        boosts = new Boosts(bridge);
        infolocation = new InfoLocation(bridge);
        profile = new Profile(bridge);
        settings = new Settings(bridge);
        settingsgender = new SettingsGender(bridge);
        previewprofile = new PreviewProfile(bridge);
        profileedit = new ProfileEdit(bridge);
        bumps = new Bumps(bridge);
        newmatch = new NewMatch(bridge);
        matches = new Matches(bridge);
        global = new Global(bridge);
        notifications = new Notifications(bridge);
        reactions = new Reactions(bridge);

    }
}
