package com.syrivik.authplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrivik.authplugin.managers.AuthManager;
import com.syrivik.stubs.StubPlayer;
import org.junit.jupiter.api.Test;

/** The account jobs that other code reaches through Main.getAuthManager(). */
class AuthManagerTest extends ServerTest {
    AuthManager auth;
    StubPlayer steve;

    /** Starts the server and registers Steve, named as the server gives his name. */
    void startWithSteve(String... authSettings) throws Exception {
        start(authSettings);
        auth = plugin.getAuthManager();
        steve = server.join("Steve");
        assertTrue(ServerTest.<Boolean>call(cb -> auth.registerAsync(steve.getUniqueId(), steve.getName(), "secret1", cb)).result());
    }

    Reply<Boolean> login(String password) throws Exception {
        return call(cb -> auth.loginAsync(steve, password, cb));
    }

    @Test
    void changePasswordReplacesTheOldOne() throws Exception {
        startWithSteve();
        assertEquals(new Reply<>(true, null), ServerTest.<Boolean>call(cb -> auth.changePasswordAsync("Steve", "newpass1", cb)));
        assertEquals("Contraseña incorrecta. Intentos: 1", login("secret1").message());
        assertTrue(login("newpass1").result());
    }

    @Test
    void recoveryTokensAreUsedOnceAndExpire() throws Exception {
        startWithSteve();
        String token = ServerTest.<String>call(cb -> auth.generateRecoveryTokenAsync("STEVE", 600, cb)).result();
        assertEquals(40, token.length());
        assertEquals(new Reply<>("steve", null), ServerTest.<String>call(cb -> auth.consumeRecoveryTokenAsync(token, cb)));
        assertEquals(new Reply<>(null, "Token inválido."), ServerTest.<String>call(cb -> auth.consumeRecoveryTokenAsync(token, cb)));

        String expired = ServerTest.<String>call(cb -> auth.generateRecoveryTokenAsync("steve", -1, cb)).result();
        assertEquals(new Reply<>(null, "Token expirado."), ServerTest.<String>call(cb -> auth.consumeRecoveryTokenAsync(expired, cb)));

        assertEquals(new Reply<>(null, "Usuario no registrado."), ServerTest.<String>call(cb -> auth.generateRecoveryTokenAsync("Alex", 600, cb)));
    }

    @Test
    void deleteAccountRemovesItFromTheDatabaseAndCache() throws Exception {
        startWithSteve();
        assertEquals(new Reply<>(true, null), ServerTest.<Boolean>call(cb -> auth.deleteAccountAsync("steve", cb)));
        assertEquals(0, sql("SELECT uuid FROM accounts").size());
        assertFalse(auth.isRegistered(steve.getUniqueId()));
        assertEquals(new Reply<>(false, "Cuenta no encontrada."), ServerTest.<Boolean>call(cb -> auth.deleteAccountAsync("Nobody", cb)));
    }
}
