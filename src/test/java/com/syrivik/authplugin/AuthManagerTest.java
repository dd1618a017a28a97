/*
 * Calls the account manager's jobs directly and checks the result and message that each job hands
 * to its callback, where the messages are the manager's Spanish texts. Each test starts the stub
 * server with its own auth settings and usually registers Steve first. The tests cover session end
 * on logout and on idle, the lock after failed logins, password change, one-use recovery tokens,
 * account deletion, cache reload from the database, the debug counters, the typed password buffer
 * and the notice about old YAML storage.
 */
package com.syrivik.authplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrivik.authplugin.managers.AuthManager;
import com.syrivik.stubs.StubPlayer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.junit.jupiter.api.Test;

/** The account jobs that other code reaches through Main.getAuthManager(). */
class AuthManagerTest extends ServerTest {
    AuthManager auth;
    StubPlayer steve;

    /** Starts the server and registers Steve, named as the server gives his name. */
    void startWithSteve(String... authSettings) throws Exception {
        start(authSettings);
        auth = plugin.getAuthManager();
        // Joining fires the join event, so Steve is also shown the register menu; these tests
        // ignore that.
        steve = server.join("Steve");
        // Every test that logs in relies on this registration succeeding with the password
        // secret1.
        assertTrue(ServerTest.<Boolean>call(cb -> auth.registerAsync(steve.getUniqueId(), steve.getName(), "secret1", cb)).result());
    }

    Reply<Boolean> login(String password) throws Exception {
        return call(cb -> auth.loginAsync(steve, password, cb));
    }

    @Test
    void sessionsEndOnLogoutAndWhenIdle() throws Exception {
        // Sessions time out after 1 s and cleanup runs every 2 ticks, so an idle session should be
        // swept soon after login.
        startWithSteve("sessionTimeoutSeconds: 1", "cleanupIntervalTicks: 2");
        assertFalse(auth.isLogged(steve));
        assertTrue(login("secret1").result());
        assertTrue(auth.isLogged(steve));
        auth.logout(steve);
        assertFalse(auth.isLogged(steve));

        assertTrue(login("secret1").result());
        // The test polls for up to 5 s rather than sleeping a fixed time. The comparison with 0
        // holds only if the counter is stored as an Integer.
        long deadline = System.currentTimeMillis() + 5000;
        while (!auth.getDebugInfo().get("sessions_active").equals(0) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(0, auth.getDebugInfo().get("sessions_active"));
    }

    @Test
    void failedLoginsLockTheAccount() throws Exception {
        // With a limit of 2, the first two wrong passwords count 1 and 2, and the third attempt is
        // refused with the lock message even though its password is right. The regex accepts 299
        // or 300 because a second may pass between the lock and the reply.
        startWithSteve("maxFailedAttempts: 2");
        assertEquals(new Reply<>(false, "Contraseña incorrecta. Intentos: 1"), login("wrong"));
        assertEquals(new Reply<>(false, "Contraseña incorrecta. Intentos: 2"), login("wrong"));
        assertTrue(login("secret1").message().matches("Cuenta bloqueada\\. Intenta de nuevo en (299|300)s\\."));

        StubPlayer alex = server.join("Alex");
        // Alex is online but has no account, so his login is refused before any password check.
        assertEquals(new Reply<>(false, "Usuario no registrado."), ServerTest.<Boolean>call(cb -> auth.loginAsync(alex, "secret1", cb)));
        // A second registration for Steve's UUID is refused even under another password.
        assertEquals(new Reply<>(false, "Ya existe una cuenta con este UUID."),
                ServerTest.<Boolean>call(cb -> auth.registerAsync(steve.getUniqueId(), "Steve", "other12", cb)));

        // Attempts sent together are each counted, and those after the lock are refused.
        assertTrue(ServerTest.<Boolean>call(cb -> auth.registerAsync(alex.getUniqueId(), "Alex", "secret2", cb)).result());
        // The four logins run concurrently. Replies can arrive in any order, so they are collected
        // and then sorted. Sorting puts both "Contraseña" lines before both "Cuenta" lines.
        List<CompletableFuture<String>> replies = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            CompletableFuture<String> reply = new CompletableFuture<>();
            // The seconds are replaced by Ns, so the two lock messages compare equal whatever time
            // remains.
            auth.loginAsync(alex, "wrong", (ok, msg) -> reply.complete(msg.replaceAll("\\d+s", "Ns")));
            replies.add(reply);
        }
        List<String> messages = new ArrayList<>();
        for (CompletableFuture<String> reply : replies) messages.add(reply.get(10, TimeUnit.SECONDS));
        Collections.sort(messages);
        assertEquals(List.of("Contraseña incorrecta. Intentos: 1", "Contraseña incorrecta. Intentos: 2",
                "Cuenta bloqueada. Intenta de nuevo en Ns.", "Cuenta bloqueada. Intenta de nuevo en Ns."), messages);
    }

    @Test
    void changePasswordReplacesTheOldOne() throws Exception {
        startWithSteve();
        // A successful change reports true with a null message.
        assertEquals(new Reply<>(true, null), ServerTest.<Boolean>call(cb -> auth.changePasswordAsync("Steve", "newpass1", cb)));
        // The old password now fails and counts as the first failed attempt.
        assertEquals("Contraseña incorrecta. Intentos: 1", login("secret1").message());
        assertTrue(login("newpass1").result());
    }

    @Test
    void recoveryTokensAreUsedOnceAndExpire() throws Exception {
        startWithSteve();
        // The token is asked for under "STEVE", yet consuming it gives "steve", so the account is
        // found regardless of case.
        String token = ServerTest.<String>call(cb -> auth.generateRecoveryTokenAsync("STEVE", 600, cb)).result();
        assertEquals(40, token.length());
        assertEquals(new Reply<>("steve", null), ServerTest.<String>call(cb -> auth.consumeRecoveryTokenAsync(token, cb)));
        // Once a token has been consumed, it is reported as invalid rather than expired.
        assertEquals(new Reply<>(null, "Token inválido."), ServerTest.<String>call(cb -> auth.consumeRecoveryTokenAsync(token, cb)));

        // A lifetime of -1 seconds yields a token that has already expired, so it is refused with
        // its own message.
        String expired = ServerTest.<String>call(cb -> auth.generateRecoveryTokenAsync("steve", -1, cb)).result();
        assertEquals(new Reply<>(null, "Token expirado."), ServerTest.<String>call(cb -> auth.consumeRecoveryTokenAsync(expired, cb)));

        // Alex has no account in this test, so no token is made for him.
        assertEquals(new Reply<>(null, "Usuario no registrado."), ServerTest.<String>call(cb -> auth.generateRecoveryTokenAsync("Alex", 600, cb)));
    }

    @Test
    void deleteAccountRemovesItFromTheDatabaseAndCache() throws Exception {
        startWithSteve();
        // Deleting by "steve" removes the account that was registered as "Steve".
        assertEquals(new Reply<>(true, null), ServerTest.<Boolean>call(cb -> auth.deleteAccountAsync("steve", cb)));
        assertEquals(0, sql("SELECT uuid FROM accounts").size());
        // A false result here shows that the cache was cleared as well as the table.
        assertFalse(auth.isRegistered(steve.getUniqueId()));
        assertEquals(new Reply<>(false, "Cuenta no encontrada."), ServerTest.<Boolean>call(cb -> auth.deleteAccountAsync("Nobody", cb)));
    }

    @Test
    void reloadCacheFindsAccountsWrittenToTheDatabase() throws Exception {
        start();
        StubPlayer alex = server.join("Alex");
        // The row is written straight into the database, so the manager's cache does not see it
        // until the reload.
        sql("INSERT INTO accounts VALUES ('" + alex.getUniqueId() + "', 'alex', 'hash', 0)");
        assertFalse(plugin.getAuthManager().isRegistered(alex.getUniqueId()));
        assertEquals(new Reply<>(true, null), ServerTest.<Boolean>call(cb -> plugin.getAuthManager().reloadCacheAsync(cb)));
        assertTrue(plugin.getAuthManager().isRegistered(alex.getUniqueId()));
    }

    @Test
    void debugInfoCountsAccountsAndSessionsAndShowsTheLimits() throws Exception {
        // Two accounts are counted, Steve's login gives one session, and the timeout shows 1800
        // because it is not set. The exact string also fixes the order of the map's entries.
        startWithSteve("maxFailedAttempts: 3", "lockDurationSeconds: 60");
        StubPlayer alex = server.join("Alex");
        ServerTest.<Boolean>call(cb -> auth.registerAsync(alex.getUniqueId(), "Alex", "secret2", cb));
        // The login result is not asserted; the count of one active session is what shows it
        // succeeded.
        login("secret1");
        assertEquals("{accounts_cached=2, sessions_active=1, recovery_tokens_cached=0, failed_attempts_tracked=0, "
                + "session_timeout_seconds=1800, max_failed_attempts=3, lock_duration_seconds=60}", auth.getDebugInfo().toString());
    }

    @Test
    void passwordBufferIsEditedThenRegisteredAndEmptied() throws Exception {
        start();
        auth = plugin.getAuthManager();
        StubPlayer alex = server.join("Alex");
        // Each call appends its whole argument, so "ab" plus "cdx" gives "abcdx", and removing one
        // character leaves "abcd".
        auth.addTempPasswordChar(alex, "ab");
        auth.addTempPasswordChar(alex, "cdx");
        auth.removeTempPasswordChar(alex);
        assertEquals("abcd", auth.getTempPassword(alex));

        auth.processPassword(alex, auth.getTempPassword(alex));
        // Waiting here lets the asynchronous registration and the tasks it queues finish before
        // the buffer and messages are checked.
        server.await();
        assertEquals("", auth.getTempPassword(alex));
        assertReceived(alex, "✔ Registrado correctamente.");
        assertTrue(auth.isRegistered(alex.getUniqueId()));
    }

    @Test
    void oldYamlStorageIsNoticedOnlyWhenItExists() throws Exception {
        start();
        List<String> logged = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        plugin.getLogger().addHandler(handler);
        try {
            File yaml = new File(root, "users.yml");
            // No file exists yet, so nothing may be logged.
            plugin.getAuthManager().migrateFromYamlIfNeeded(yaml);
            assertEquals(List.of(), logged);
            Files.writeString(yaml.toPath(), "steve: hash\n");
            plugin.getAuthManager().migrateFromYamlIfNeeded(yaml);
            assertEquals(1, logged.size());
            assertTrue(logged.get(0).contains("YAML antiguo"));
        } finally {
            // The handler is removed in finally so that it does not outlive the test when an
            // assertion fails.
            plugin.getLogger().removeHandler(handler);
        }
    }
}
