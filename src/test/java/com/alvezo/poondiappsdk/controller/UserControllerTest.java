/*
 * Checks UserController against the test backend: sign-up, verification with the issued code,
 * e-mail and Facebook log-ins, profile updates, and the rule failures the backend answers with.
 * Calls answer through the shared listener and are read by task; expected failures are read with
 * await so their status and message can be checked. Privacy settings go both ways: updatePrivacy
 * saves them locally, and a later log-in restores them into PrivacyPreferences. The last test
 * stops the server and expects the connection failure to come back as an answer.
 */
package com.alvezo.poondiappsdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Enums.ApiTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserControllerTest extends BackendTestSupport {

    /**
     * Both share the inherited context, so privacy is expected to read the values UserController
     * writes to the preferences.
     */
    private final UserController users = new UserController(context, listener);
    private final PrivacyPreferences privacy = new PrivacyPreferences(context);

    @Test
    public void signUpVerifyLogInAndUpdateTheProfile() throws Exception {
        users.signUp("ann@example.com", "Ann", "5550100", "secret", "female", "token");
        User signedUp = (User) ok(ApiTask.SIGN_UP).data(0);
        assertTrue(signedUp.getUserId() > 0);
        assertEquals("Ann", signedUp.getUserName());
        assertEquals("5550100", signedUp.getPhone());
        assertFalse(signedUp.isMale());

        // verificationCode reads the code the backend issued for this e-mail, so the correct code
        // is sent.
        users.accountVerification("ann@example.com", verificationCode("ann@example.com"));
        ok(ApiTask.ACCOUNT_VERIFICATION);
        users.login("ann@example.com", "secret", "token");
        User user = (User) ok(ApiTask.LOGIN).data(0);
        assertEquals(signedUp.getUserId(), user.getUserId());
        assertFalse(user.isFbUser());
        assertFalse(user.isMale());
        useAs(user);
        // This stores the name locally. The backend's copy is changed by updateUsername below, and
        // the later log-in shows it was kept.
        UserPreferences preferences = new UserPreferences(context);
        preferences.setUserPreferences("Ann Lee", "secret");
        assertEquals("Ann Lee", preferences.getUserName());

        users.updateUsername("Ann Lee");
        assertEquals("Ann Lee", ok(ApiTask.UPDATE_USERNAME).data(0));
        users.updateActivityStatus("At the beach");
        assertEquals("At the beach", ok(ApiTask.UPDATE_ACTIVITY_STATUS).data(0));
        users.updatePhoneNumber("5550199");
        assertEquals("5550199", ok(ApiTask.UPDATE_PHONE).data(0));
        users.registerGCMId("gcm-1");
        ok(ApiTask.REGISTER_DEVICE);
        users.updateLocation("13.05", "80.28");
        ok(ApiTask.UPDATE_LOCATION);
        // The six values are sent and also stored locally, as the two reads right after show
        // without a new log-in.
        users.updatePrivacy(1, 2, 0, 1, 2, 1);
        ok(ApiTask.UPDATE_PRIVACY);
        assertEquals(2, privacy.getPrivacy(PrivacyPreferences.Privacy.PROFILE_PHOTO));
        assertEquals(1, privacy.getPrivacy(PrivacyPreferences.Privacy.MOMENTS_STUFF));

        // A new log in brings back what the backend kept
        privacy.deletePrefs();
        // The local privacy values were deleted just before this call, so whatever reads back
        // below came with the log-in answer.
        users.login("ann@example.com", "secret", "token");
        user = (User) ok(ApiTask.LOGIN).data(0);
        assertEquals("Ann Lee", user.getUserName());
        assertEquals("5550199", user.getPhone());
        assertEquals("At the beach", user.getActivityStatus());
        assertEquals(1, privacy.getPrivacy(PrivacyPreferences.Privacy.LAST_SEEN));
        assertEquals(2, privacy.getPrivacy(PrivacyPreferences.Privacy.MESSAGING));
        assertEquals(1, privacy.getPrivacy(PrivacyPreferences.Privacy.LOCATION));
    }

    @Test
    public void facebookLogInFindsOrMakesTheUserByFacebookId() throws Exception {
        // No user has fb-77 yet, so this log-in makes one. The second identical call finds that
        // same user by Facebook id instead of making another.
        users.loginWithFacebook("fay@example.com", "Fay", "fb-77", "female", "token");
        User fay = (User) ok(ApiTask.FACEBOOK_LOGIN).data(0);
        assertTrue(fay.isFbUser());
        assertEquals("fb-77", fay.getFbId());
        assertEquals("Fay", fay.getUserName());
        assertEquals("fay@example.com", fay.getEmail_address());
        assertFalse(fay.isMale());
        assertTrue(fay.getProfile_image().contains("graph.facebook.com/fb-77/picture"));
        users.loginWithFacebook("fay@example.com", "Fay", "fb-77", "female", "token");
        assertEquals(fay.getUserId(), ((User) ok(ApiTask.FACEBOOK_LOGIN).data(0)).getUserId());

        User bob = signUpAndLogin("Bob", "male");
        // Bob, now logged in, cannot take Fay's Facebook id. A free id links to his account, so a
        // Facebook log-in with it returns him.
        users.updateFBID("fb-77");
        assertEquals("Facebook id is used by another account", await(ApiTask.UPDATE_FBID).message);
        users.updateFBID("fb-88");
        ok(ApiTask.UPDATE_FBID);
        users.loginWithFacebook("bob@example.com", "Bob", "fb-88", "male", "token");
        User found = (User) ok(ApiTask.FACEBOOK_LOGIN).data(0);
        assertEquals(bob.getUserId(), found.getUserId());
        assertTrue(found.isMale());
        assertNotEquals(fay.getUserId(), found.getUserId());
    }

    @Test
    public void accountRules() throws Exception {
        users.signUp("cy@example.com", "Cy", "", "secret", "male", "token");
        ok(ApiTask.SIGN_UP);
        users.signUp("cy@example.com", "Cy again", "", "other", "male", "token");
        Answer duplicate = await(ApiTask.SIGN_UP);
        assertFalse(duplicate.status);
        assertEquals("This email is already registered", duplicate.message);

        users.login("cy@example.com", "secret", "token");
        assertEquals("Please verify your account first", await(ApiTask.LOGIN).message);
        // Sends whichever of 000000 and 111111 differs from the issued code, so the code sent is
        // always wrong, whatever the backend issued.
        users.accountVerification("cy@example.com", "000000".equals(verificationCode("cy@example.com")) ? "111111" : "000000");
        assertEquals("Wrong verification code", await(ApiTask.ACCOUNT_VERIFICATION).message);
        users.accountVerification("cy@example.com", verificationCode("cy@example.com"));
        ok(ApiTask.ACCOUNT_VERIFICATION);

        users.login("cy@example.com", "wrong", "token");
        Answer wrongPassword = await(ApiTask.LOGIN);
        assertFalse(wrongPassword.status);
        assertEquals("Wrong email or password", wrongPassword.message);
        // A failed log-in carries no user as its first data item.
        assertEquals(null, wrongPassword.data(0));
    }

    @Test
    public void aRequestThatCannotReachTheBackendAnswersAFailure() throws Exception {
        // With the server stopped the request cannot connect. The controller still answers, with a
        // failure whose message names the exception.
        server.stop();
        users.login("cy@example.com", "secret", "token");
        Answer answer = await(ApiTask.LOGIN);
        assertFalse(answer.status);
        assertTrue(answer.message, answer.message.contains("ConnectException"));
    }
}
