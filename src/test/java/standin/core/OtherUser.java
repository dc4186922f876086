package standin.core;

import java.util.List;

/**
 * Test fixture: another user of this machine's server (a profile that is not opened) writes to
 * the opened profile, as that user's own app would have done while this one was away.
 */
public final class OtherUser {

    private OtherUser() {
    }

    /** Makes the user login@<the opened profile's domain> if needed and stores its message; returns its vid. */
    public static String writes(String login, String text) {
        Engine e = Engine.get();
        List<Store.Profile> profiles = e.store.profiles();
        Store.Profile other = e.store.profile(login + "@" + e.self.domain);
        if (other == null) {
            other = new Store.Profile();
            other.login = login;
            other.domain = e.self.domain;
            other.password = "pw";
            other.secret = "other secret";
            other.nick = login;
            profiles.add(0, other);
            e.store.saveProfiles(profiles);
        }
        Social.post(e, other.vid(), e.self.vid(), "VSmsRecord", ChatFlow.fromText(text), null);
        return other.vid();
    }
}
