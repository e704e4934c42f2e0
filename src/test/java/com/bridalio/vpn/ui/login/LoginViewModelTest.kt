/*
 * Checks LoginViewModel's field validation and its handling of the server address under
 * Robolectric, using the shared container of the test app. Each case builds a fresh view model on
 * the container's auth and API clients. It fills the fields through the view model's callbacks,
 * submits, and reads the flags back from uiState. A submit that passes validation starts a
 * request, and the loading flag is what shows it, since no reply can arrive.
 */
package com.bridalio.vpn.ui.login

import com.bridalio.vpn.TestApp
import com.bridalio.vpn.data.ServerSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {
    private val container get() = TestApp.app.container

    // Any request the view model sends is refused on this machine.
    @Before fun refuseRequests() = container.apis.setBaseUrl("http://127.0.0.1:9")

    private fun vm(settings: ServerSettings? = null) = LoginViewModel(container.auth, container.apis, settings)

    /** Flags (email, password, sent) after one submit. */
    private fun submit(register: Boolean, email: String, password: String) = vm().run {
        if (register) toggleMode()
        onEmail(email)
        onPassword(password)
        submit()
        // State is read right after submit, before any reply, so loading true means validation
        // passed and a request was started.
        uiState.value.let { Triple(it.emailInvalid, it.passwordInvalid, it.loading) }
    }

    @Test
    fun validationFlagsBadFieldsAndSendsNothing() {
        val ok = "user@example.com"
        for (bad in listOf("", "@example.com", "user@example", "user@.com", "user@example.", "us er@example.com")) {
            assertEquals(bad, Triple(true, false, false), submit(false, bad, "x"))
        }
        // An address with spaces around it still passes and is sent.
        assertEquals(Triple(false, false, true), submit(false, " $ok ", "x"))
        assertEquals(Triple(false, true, false), submit(false, ok, ""))
        // In register mode the password must have 8 to 128 characters: 7 and 129 are flagged and
        // 128 passes, while sign-in only flags an empty one.
        assertEquals(Triple(false, true, false), submit(true, ok, "1234567"))
        assertEquals(Triple(false, true, false), submit(true, ok, "x".repeat(129)))
        assertEquals(Triple(false, false, true), submit(true, ok, "x".repeat(128)))

        // Switching mode clears the password flag only; editing a field clears its own flag.
        vm().apply {
            submit()
            toggleMode()
            assertEquals(true to false, uiState.value.run { emailInvalid to passwordInvalid })
            onEmail("u")
            assertEquals(false, uiState.value.emailInvalid)
        }
    }

    @Test
    fun serverPathMovesTheApiOnlyOnAValidSubmit() {
        val before = container.apis.current
        vm().apply {
            assertNull(uiState.value.server)
            onEmail("user@example.com"); onPassword("x"); submit()
        }
        // A valid submit with no server value leaves the API client object untouched.
        assertSame(before, container.apis.current)

        val settings = container.serverSettings!!
        settings.baseUrl = "https://saved.example/api/v1/"
        vm(settings).apply {
            assertEquals("https://saved.example/api/v1/", uiState.value.server)
            // Given without the trailing slash, which the checks after the valid submit expect to
            // have been added.
            onServer("http://127.0.0.1:7/api/v1")
            // Empty fields fail validation, and the typed server is not applied until a submit
            // passes.
            submit()
            assertSame(before, container.apis.current)
            onEmail("user@example.com"); onPassword("x"); submit()
        }
        assertEquals("http://127.0.0.1:7/api/v1/", container.apis.current.baseUrl)
        assertEquals("http://127.0.0.1:7/api/v1/", settings.baseUrl)
    }
}
