/*
 * Keeps player accounts in a SQLite file and handles registration, login, sessions, lockouts after
 * repeated failed logins, password changes, one-time recovery tokens and account deletion.
 * Passwords are stored as BCrypt hashes, and the accounts table is mirrored into in-memory maps
 * keyed by player UUID; a background load fills these maps at construction, and each successful
 * write updates them. Every query and update after table creation runs in a Bukkit asynchronous
 * runnable and reports through AuthCallback on that background thread. A repeating background
 * runnable expires idle sessions, old recovery tokens and finished lockouts. The state of the
 * password-entry flow (typed characters, waiting flag, authenticated set) is kept apart from login
 * sessions.
 */
package com.syrivik.authplugin.managers;

import com.syrivik.authplugin.Main;

import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.mindrot.jbcrypt.BCrypt;

/**
 * AuthManager para autenticación.
 *
 * Requisitos:
 * - org.xerial:sqlite-jdbc (can be shaded into plugin jar)
 * - org.mindrot:jbcrypt (contraseñas hasheadas con BCrypt)
 *
 * Nota: La apertura de la DB y la creación de tablas son síncronas; el resto de consultas se hacen en background threads.
 */
public class AuthManager {

    // Main reference
    private final Main plugin;

    // SQLite
    private Connection connection; // single connection; tasks use local PreparedStatements
    /**
     * Resolved against the plugin data folder as auth.db; openDatabase builds the JDBC URL from
     * its absolute path.
     */
    private final File dbFile;

    // Caches (memory)
    private final Map<UUID, String> accountsCache = new ConcurrentHashMap<>(); // uuid -> password_hash
    /**
     * A successful loginAsync creates the entry, isLogged refreshes it or drops it when idle too
     * long, and logout and the cleanup runnable remove it.
     */
    private final Map<UUID, SessionInfo> sessions = new ConcurrentHashMap<>(); // uuid -> session
    /**
     * Holds lowercased names for rows written by registerAsync and changePasswordAsync, and names
     * as stored for rows read from the database; deleteAccountAsync uses it to find which UUIDs to
     * evict from accountsCache.
     */
    private final Map<UUID, String> uuidToUsername = new ConcurrentHashMap<>(); // uuid -> username
    private final Map<UUID, String> passwords = new HashMap<>();
    /**
     * A player with no entry counts as not waiting, because the reader falls back to false.
     */
    private final Map<UUID, Boolean> waitingForPassword = new HashMap<>();
    /**
     * Kept apart from sessions: register and login add to it on success and isAuthenticated reads
     * only this set, so logout does not clear it.
     */
    private final Set<UUID> authenticatedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Per-player buffer of typed characters; processPassword drops it before registering.
     */
    private final Map<UUID, StringBuilder> tempPasswords = new HashMap<>();
    /**
     * Lock and count state per UUID; loginAsync reads and changes it inside synchronized(player),
     * a success removes it, and cleanupOldFailedAttempts drops entries whose lock has passed.
     */
    private final Map<UUID, FailedAttempts> failedAttempts = new ConcurrentHashMap<>();
    /**
     * In-memory copy of recovery_tokens rows created in this run; consumeRecoveryTokenAsync falls
     * back to the table when a token is not here, for example after a restart.
     */
    private final Map<String, RecoveryTokenInfo> recoveryTokens = new ConcurrentHashMap<>();

    // Config-driven parameters
    private int sessionTimeoutSeconds = 30 * 60;
    /**
     * These defaults hold unless loadConfig finds the matching auth.* key: 1800 s session timeout,
     * 5 failures before a lock, a 300 s lock and BCrypt cost 12.
     */
    private int maxFailedAttempts = 5;
    private int lockDurationSeconds = 5 * 60;
    private int bcryptLogRounds = 12;
    /**
     * 20 * 60 = 1200 ticks, one minute at Bukkit's nominal 20 ticks per second; it is used as both
     * the first delay and the period of the cleanup runnable.
     */
    private int cleanupIntervalTicks = 20 * 60;

    /**
     * Source of the random bytes behind recovery tokens.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * The config is read first so that the BCrypt cost and cleanup interval are known before
     * anything uses them. If openDatabase fails, connection stays null: table creation and the
     * cache load return early, but the cleanup runnable is still scheduled.
     */
    public AuthManager(Main plugin) {
        this.plugin = plugin;
        this.dbFile = new File(plugin.getDataFolder(), "auth.db");
        loadConfig();
        openDatabase();
        createTablesIfNotExist();
        // This only schedules the load; the constructor returns before the cache is filled.
        loadAllAccountsToCacheAsync(); // load async at start
        scheduleCleanupTask();
    }

    /* ------------------- Lifecycle ------------------- */

    public void shutdown() {
        // Closing is skipped when the database never opened; a close error is logged, not thrown.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ex) {
                plugin.getLogger().severe("Error cerrando conexi\u00f3n SQLite: " + ex.getMessage());
            }
        }
    }

    /**
     * A null UUID is reported as not authenticated rather than passed to the set.
     */
    public boolean isAuthenticated(UUID uuid) {
        return uuid != null && authenticatedPlayers.contains(uuid);
    }

    public boolean isWaitingForPassword(Player player) {
        return waitingForPassword.getOrDefault(player.getUniqueId(), false);
    }

    public void setWaitingForPassword(Player player, boolean waiting) {
        waitingForPassword.put(player.getUniqueId(), waiting);
    }

    /**
     * Agrega un caracter temporal al buffer de contraseña.
     */
    public void addTempPasswordChar(Player player, String c) {
        UUID uuid = player.getUniqueId();
        // putIfAbsent keeps an existing buffer, so a later call appends to it; typing "a" then "b"
        // leaves "ab".
        tempPasswords.putIfAbsent(uuid, new StringBuilder());
        tempPasswords.get(uuid).append(c);
    }

    /**
     * Borra el último caracter del buffer temporal.
     */
    public void removeTempPasswordChar(Player player) {
        UUID uuid = player.getUniqueId();
        StringBuilder sb = tempPasswords.get(uuid);
        // Backspace on a missing or empty buffer does nothing.
        if (sb != null && sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
    }

    /**
     * Devuelve la contraseña temporal (sin borrarla).
     */
    public String getTempPassword(Player player) {
        UUID uuid = player.getUniqueId();
        StringBuilder sb = tempPasswords.get(uuid);
        // A player with no buffer gets "" rather than null.
        return sb != null ? sb.toString() : "";
    }

    /**
     * Procesa la contraseña al presionar OK → registrar al jugador.
     */
    public void processPassword(Player player, String password) {
        // The buffer is dropped first; the password registered is the argument, not the buffer
        // contents.
        tempPasswords.remove(player.getUniqueId()); // limpia buffer
        register(player, password); // delega al método de registro
    }

    /**
     * Marca a un jugador como autenticado o no autenticado.
     */
    public void setAuthenticated(UUID uuid, boolean state) {
        if (uuid == null) return;
        if (state) {
            authenticatedPlayers.add(uuid);
        } else {
            authenticatedPlayers.remove(uuid);
        }
    }

    /**
     * Overload por conveniencia si le pasas directamente un Player.
     */
    public boolean isAuthenticated(Player player) {
        if (player == null) return false;
        return isAuthenticated(player.getUniqueId());
    }

    public void setAuthenticated(Player player, boolean state) {
        if (player == null) return;
        setAuthenticated(player.getUniqueId(), state);
    }



    public void register(Player player, String password) {
        // On success the player is marked authenticated and messaged from the background thread
        // that ran the insert. A password under 4 characters is rejected before any background
        // work, so that callback runs on the caller's thread.
        registerAsync(player.getUniqueId(), player.getName(), password, (ok, msg) -> {
            if (ok) {
                setAuthenticated(player, true); // marcar autenticado
                player.sendMessage("\u00a7a\u2714 Registrado correctamente.");
            } else {
                player.sendMessage("\u00a7c\u2718 Error al registrar: " + msg);
            }
        });
    }

    public void login(Player player, String password) {
        // Only a successful check marks the player authenticated; lock, wrong-password and
        // not-registered messages from loginAsync are sent to the player unchanged.
        loginAsync(player, password, (ok, msg) -> {
            if (ok) {
                setAuthenticated(player, true); // marcar autenticado
                player.sendMessage("\u00a7a\u2714 Login correcto.");

            } else {
                player.sendMessage("\u00a7c\u2718 " + msg);
            }
        });
    }


    /* ------------------- Configuration & DB open ------------------- */
    private void loadConfig() {
        try {
            // Each key falls back to the field's current value, so a missing key keeps the
            // default; saveConfig then writes the configuration back.
            sessionTimeoutSeconds = plugin.getConfig().getInt("auth.sessionTimeoutSeconds", sessionTimeoutSeconds);
            maxFailedAttempts = plugin.getConfig().getInt("auth.maxFailedAttempts", maxFailedAttempts);
            lockDurationSeconds = plugin.getConfig().getInt("auth.lockDurationSeconds", lockDurationSeconds);
            bcryptLogRounds = plugin.getConfig().getInt("auth.bcryptLogRounds", bcryptLogRounds);
            cleanupIntervalTicks = plugin.getConfig().getInt("auth.cleanupIntervalTicks", cleanupIntervalTicks);
            plugin.saveConfig();
        } catch (Exception ex) {
            // An exception partway through keeps the values already read and the defaults for the
            // rest.
            plugin.getLogger().warning("No se pudo cargar config.yml completamente: " + ex.getMessage());
        }
    }

    private void openDatabase() {
        try {
            // The data folder may not exist on first start; SQLite creates auth.db itself but not
            // its parent directory.
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            connection = DriverManager.getConnection(url);
            // With auto-commit on, each executeUpdate below is its own transaction, and no commit
            // calls are needed.
            connection.setAutoCommit(true);
            plugin.getLogger().info("SQLite conectado: " + dbFile.getAbsolutePath());
        } catch (SQLException ex) {
            plugin.getLogger().severe("Error abriendo SQLite: " + ex.getMessage());
            // Keep connection null; plugin will fail to function properly.
            connection = null;
        }
    }

    private void createTablesIfNotExist() {
        if (connection == null) return;
        // uuid is the primary key but username has no UNIQUE constraint, so the UPDATE and DELETE
        // by username elsewhere apply to every row with that name. created_at holds epoch seconds.
        String createAccounts = "CREATE TABLE IF NOT EXISTS accounts (" +
                "uuid TEXT PRIMARY KEY," +
                "username TEXT," +
                "password_hash TEXT NOT NULL," +
                "created_at INTEGER NOT NULL" +
                ");";

        String createFailedAttempts = "CREATE TABLE IF NOT EXISTS failed_attempts (" +
                "uuid TEXT PRIMARY KEY," +
                "attempts INTEGER," +
                "locked_until INTEGER" +
                ");";

        // One row per issued token; expires_at is epoch seconds compared against Instant.now() in
        // seconds.
        String createRecovery = "CREATE TABLE IF NOT EXISTS recovery_tokens (" +
                "token TEXT PRIMARY KEY," +
                "username TEXT," +
                "expires_at INTEGER" +
                ");";

        // The three statements run in order; if one throws, those after it are not run and the
        // error is only logged.
        try (Statement st = connection.createStatement()) {
            st.execute(createAccounts);
            st.execute(createFailedAttempts);
            st.execute(createRecovery);
        } catch (SQLException ex) {
            plugin.getLogger().severe("Error creando tablas SQLite: " + ex.getMessage());
        }
    }

    /**
     * Get main plugin instance.
     * @return main class
     */
    public Main getPlugin() {
        return plugin;
    }

    /* ------------------- Cache load & accounts ------------------- */

    private void loadAllAccountsToCacheAsync() {
        if (connection == null) return;
        plugin.getLogger().info("Cargando cuentas en cache...");
        // The constructor returns before this runs, so isRegistered can report false for existing
        // accounts until the load finishes.
        new BukkitRunnable() {
            @Override
            public void run() {
                String q = "SELECT uuid, username, password_hash FROM accounts";
                try (PreparedStatement ps = connection.prepareStatement(q);
                     ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        UUID uuid = UUID.fromString(rs.getString("uuid"));
                        accountsCache.put(uuid, rs.getString("password_hash"));
                        uuidToUsername.put(uuid, rs.getString("username"));
                    }
                    plugin.getLogger().info("Cuentas cargadas en cache: " + accountsCache.size());
                } catch (SQLException ex) {
                    plugin.getLogger().warning("Error cargando cuentas a cache: " + ex.getMessage());
                }
            }
        }.runTaskAsynchronously(plugin);
    }

    /* ------------------- Register / Login ------------------- */

    /**
     * Register account asynchronously.
     * Callback returns (success, message).
     */
    public void registerAsync(UUID uuid, String username, String password, AuthCallback<Boolean> callback) {
        // Null arguments throw NullPointerException straight away and no callback is made.
        Objects.requireNonNull(uuid);
        Objects.requireNonNull(username);
        Objects.requireNonNull(password);

        // Rejects "abc" and accepts "abcd"; this callback fires on the calling thread.
        if (password.length() < 4) {
            callback.onComplete(false, "Contrase\u00f1a demasiado corta (min 4).");
            return;
        }

        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // Checks the cache first and then the table, so an account not yet loaded into
                    // the cache is still found.
                    if (isRegisteredSync(uuid)) {
                        callback.onComplete(false, "Ya existe una cuenta con este UUID.");
                        return;
                    }
                    // BCrypt is deliberately slow, and doing it here keeps that cost off the main
                    // thread.
                    String hash = hashPassword(password);
                    long now = Instant.now().getEpochSecond();
                    String insert = "INSERT INTO accounts (uuid, username, password_hash, created_at) VALUES (?, ?, ?, ?)";
                    try (PreparedStatement ps = connection.prepareStatement(insert)) {
                        ps.setString(1, uuid.toString());
                        // The name is stored lowercased, so "Steve" becomes "steve" and matches
                        // the lowercased lookups in changePasswordAsync, the recovery token
                        // methods and deleteAccountAsync.
                        ps.setString(2, username.toLowerCase(Locale.ROOT));
                        ps.setString(3, hash);
                        ps.setLong(4, now);
                        // If another registration for the same UUID got in first, the primary key
                        // makes this throw SQLException, which is reported as a database error.
                        ps.executeUpdate();
                    }
                    // The caches are updated only after the insert succeeds, so a failed insert
                    // leaves no cached hash.
                    accountsCache.put(uuid, hash);
                    uuidToUsername.put(uuid, username.toLowerCase(Locale.ROOT));
                    callback.onComplete(true, null);
                } catch (SQLException ex) {
                    plugin.getLogger().severe("Error registrando usuario: " + ex.getMessage());
                    callback.onComplete(false, "Error al registrar (DB).");
                }
            }
        }.runTaskAsynchronously(plugin);
    }

    /**
     * A cache hit answers without touching the database; otherwise the row is counted by UUID.
     */
    private boolean isRegisteredSync(UUID uuid) throws SQLException {
        if (uuid == null) return false;
        if (accountsCache.containsKey(uuid)) return true;
        String q = "SELECT COUNT(1) as c FROM accounts WHERE uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(q)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("c") > 0;
                }
            }
        }
        return false;
    }

    /**
     * Reads only the cache, so rows not yet loaded or not looked up since the last reload count as
     * unregistered.
     */
    public boolean isRegistered(UUID uuid) {
        if (uuid == null) return false;
        return accountsCache.containsKey(uuid);
    }

    /**
     * LoginAsync: returns (success, message)
     */
    public void loginAsync(Player player, String password, AuthCallback<Boolean> callback) {
        Objects.requireNonNull(player);
        Objects.requireNonNull(password);
        UUID uuid = player.getUniqueId();

        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // A cache miss falls back to the table and caches the row found, so a later
                    // login skips the query.
                    String storedHash = accountsCache.get(uuid);
                    if (storedHash == null) {
                        // not in cache -> query DB
                        String q = "SELECT password_hash, username FROM accounts WHERE uuid = ?";
                        try (PreparedStatement ps = connection.prepareStatement(q)) {
                            ps.setString(1, uuid.toString());
                            try (ResultSet rs = ps.executeQuery()) {
                                if (rs.next()) {
                                    storedHash = rs.getString("password_hash");
                                    // cache it
                                    accountsCache.put(uuid, storedHash);
                                    uuidToUsername.put(uuid, rs.getString("username"));
                                }
                            }
                        }
                    }

                    if (storedHash == null) {
                        callback.onComplete(false, "Usuario no registrado.");
                        return;
                    }

                    // One player's attempts are checked one at a time, so each sees the lock and
                    // the count that the earlier ones left.
                    synchronized (player) {
                        // A fresh zero entry is only a default for reading; nothing is stored
                        // unless the attempt fails.
                        FailedAttempts fa = failedAttempts.getOrDefault(uuid, new FailedAttempts(0, 0));
                        long now = Instant.now().getEpochSecond();
                        // The lock is checked before the password, so a locked account costs no
                        // BCrypt work. With lockedUntil 1300 and now 1000 the reply is "…en
                        // 300s.".
                        if (fa.lockedUntil > now) {
                            long remaining = fa.lockedUntil - now;
                            callback.onComplete(false, "Cuenta bloqueada. Intenta de nuevo en " + remaining + "s.");
                            return;
                        }

                        // Any mismatch or malformed stored hash gives false and counts as a failed
                        // attempt.
                        boolean ok = checkPassword(password, storedHash);
                        if (ok) {
                            // success: clear failed attempts and create session
                            SessionInfo si = new SessionInfo(uuid, uuidToUsername.get(uuid), Instant.now().getEpochSecond());
                            sessions.put(uuid, si);
                            // A success removes the counter entirely, so the next failure starts
                            // again from 1.
                            failedAttempts.remove(uuid);
                            callback.onComplete(true, null);
                        } else {
                            // failed: increment attempts
                            FailedAttempts curr = failedAttempts.getOrDefault(uuid, new FailedAttempts(0, 0));
                            // The count is reset when a successful login or the cleanup task
                            // removes the entry. A failure after the lock ends but before the next
                            // cleanup locks again straight away.
                            curr.attempts++;
                            // With the default limit of 5, failures 1 to 4 only count; the fifth
                            // sets lockedUntil to now + 300 by default.
                            if (curr.attempts >= maxFailedAttempts) {
                                curr.lockedUntil = Instant.now().getEpochSecond() + lockDurationSeconds;
                                plugin.getLogger().info("Usuario " + uuidToUsername.get(uuid) + " bloqueado temporalmente por demasiados intentos.");
                            }
                            // Storing is needed for the first failure, when curr is a new object
                            // not yet in the map.
                            failedAttempts.put(uuid, curr);
                            callback.onComplete(false, "Contrase\u00f1a incorrecta. Intentos: " + curr.attempts);
                        }
                    }
                } catch (SQLException ex) {
                    plugin.getLogger().severe("Error during loginAsync: " + ex.getMessage());
                    callback.onComplete(false, "Error interno durante login.");
                }
            }
        }.runTaskAsynchronously(plugin);
    }

    /**
     * Logout (sync): remove session.
     */
    public void logout(Player player) {
        // Only the session is removed; the player stays in authenticatedPlayers.
        if (player == null) return;
        sessions.remove(player.getUniqueId());
    }

    /**
     * Check if user logged (in-memory session).
     */
    public boolean isLogged(Player player) {
        // Reading the session also keeps it alive: a valid check resets the idle timer, so only
        // time between calls counts toward the timeout.
        if (player == null) return false;
        SessionInfo si = sessions.get(player.getUniqueId());
        if (si == null) return false;
        long now = Instant.now().getEpochSecond();
        // With timeout 1800 and lastActive 1000, a check at 2800 is still valid and refreshes,
        // while one at 2801 expires the session.
        if (si.lastActive + sessionTimeoutSeconds < now) {
            // session expired
            sessions.remove(player.getUniqueId());
            return false;
        }
        // refresh last active
        si.lastActive = now;
        // The same object is stored again; the field write above has already changed it in place.
        sessions.put(player.getUniqueId(), si);
        return true;
    }

    /* ------------------- Password change ------------------- */

    public void changePasswordAsync(String username, String newPassword, AuthCallback<Boolean> callback) {
        Objects.requireNonNull(username);
        Objects.requireNonNull(newPassword);
        // Lowercased to match how registerAsync stores names.
        String uname = username.toLowerCase(Locale.ROOT);
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // Uses the username overload, which counts rows in the accounts table by name.
                    if (!isRegisteredSync(uname)) {
                        callback.onComplete(false, "Usuario no registrado.");
                        return;
                    }
                    String hash = hashPassword(newPassword);
                    // Changes every row with this name, because username is not unique.
                    String up = "UPDATE accounts SET password_hash = ? WHERE username = ?";
                    try (PreparedStatement ps = connection.prepareStatement(up)) {
                        ps.setString(1, hash);
                        ps.setString(2, uname);
                        ps.executeUpdate();
                    }
                    // update cache if uuid known
                    UUID uuid = null;
                    // find uuid by username (best-effort)
                    String q = "SELECT uuid FROM accounts WHERE username = ?";
                    // Only the first row returned is re-cached; the table is already updated for
                    // all matches.
                    try (PreparedStatement ps = connection.prepareStatement(q)) {
                        ps.setString(1, uname);
                        try (ResultSet rs = ps.executeQuery()) {
                            if (rs.next()) uuid = UUID.fromString(rs.getString("uuid"));
                        }
                    }
                    // When no row is found, the caches are left as they were.
                    if (uuid != null) {
                        accountsCache.put(uuid, hash);
                        uuidToUsername.put(uuid, uname);
                    }
                    callback.onComplete(true, null);
                } catch (SQLException ex) {
                    plugin.getLogger().severe("Error cambiando contrase\u00f1a: " + ex.getMessage());
                    callback.onComplete(false, "Error cambiando contrase\u00f1a.");
                }
            }
        }.runTaskAsynchronously(plugin);
    }

    /* ------------------- Recovery tokens ------------------- */

    public void generateRecoveryTokenAsync(String username, int ttlSeconds, AuthCallback<String> callback) {
        Objects.requireNonNull(username);
        String uname = username.toLowerCase(Locale.ROOT);
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    if (!isRegisteredSync(uname)) {
                        callback.onComplete(null, "Usuario no registrado.");
                        return;
                    }
                    // Gives a 40-character lowercase hex string; see randomToken for how the
                    // length is reached.
                    String token = randomToken(40);
                    // No lower bound is applied: a ttlSeconds of 0 makes a token that expires at
                    // the moment of creation and is still accepted until the next second.
                    long expiresAt = Instant.now().getEpochSecond() + ttlSeconds;
                    String ins = "INSERT INTO recovery_tokens (token, username, expires_at) VALUES (?, ?, ?)";
                    try (PreparedStatement ps = connection.prepareStatement(ins)) {
                        ps.setString(1, token);
                        ps.setString(2, uname);
                        ps.setLong(3, expiresAt);
                        ps.executeUpdate();
                    }
                    // Cached only after the insert succeeds, so the map never holds a token
                    // missing from the table.
                    recoveryTokens.put(token, new RecoveryTokenInfo(uname, expiresAt));
                    callback.onComplete(token, null);
                } catch (SQLException ex) {
                    plugin.getLogger().severe("Error generando recovery token: " + ex.getMessage());
                    callback.onComplete(null, "Error generando token.");
                }
            }
        }.runTaskAsynchronously(plugin);
    }

    /**
     * Returns the lowercased username tied to the token, or null with a reason.
     */
    public void consumeRecoveryTokenAsync(String token, AuthCallback<String> callback) {
        Objects.requireNonNull(token);
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // check memory first
                    RecoveryTokenInfo info = recoveryTokens.get(token);
                    // A token not in memory, for example after a restart, is looked up in the
                    // table.
                    if (info == null) {
                        // query DB
                        String q = "SELECT username, expires_at FROM recovery_tokens WHERE token = ?";
                        try (PreparedStatement ps = connection.prepareStatement(q)) {
                            ps.setString(1, token);
                            try (ResultSet rs = ps.executeQuery()) {
                                if (rs.next()) {
                                    info = new RecoveryTokenInfo(rs.getString("username"), rs.getLong("expires_at"));
                                }
                            }
                        }
                    }
                    if (info == null) {
                        callback.onComplete(null, "Token inv\u00e1lido.");
                        return;
                    }
                    long now = Instant.now().getEpochSecond();
                    // The comparison is strict: a token with expiresAt 1000 is still accepted at
                    // now = 1000 and refused at 1001.
                    if (info.expiresAt < now) {
                        // expired -> delete and inform
                        deleteRecoveryTokenSync(token);
                        recoveryTokens.remove(token);
                        callback.onComplete(null, "Token expirado.");
                        return;
                    }
                    // valid -> consume (delete)
                    deleteRecoveryTokenSync(token);
                    recoveryTokens.remove(token);
                    // return username
                    callback.onComplete(info.username, null);
                } catch (SQLException ex) {
                    plugin.getLogger().severe("Error consumiendo token: " + ex.getMessage());
                    callback.onComplete(null, "Error interno consumiendo token.");
                }
            }
        }.runTaskAsynchronously(plugin);
    }

    /**
     * Counts accounts rows with the given name; callers pass it already lowercased.
     */
    private boolean isRegisteredSync(String usernameLower) throws SQLException {
        if (usernameLower == null) return false;
        if (accountsCache.containsKey(usernameLower)) return true;
        String q = "SELECT COUNT(1) as c FROM accounts WHERE username = ?";
        try (PreparedStatement ps = connection.prepareStatement(q)) {
            ps.setString(1, usernameLower);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt("c") > 0;
            }
        }
        return false;
    }

    /**
     * Throws SQLException to the caller instead of logging it, so consumeRecoveryTokenAsync
     * reports a failed delete as an internal error.
     */
    private void deleteRecoveryTokenSync(String token) throws SQLException {
        String d = "DELETE FROM recovery_tokens WHERE token = ?";
        try (PreparedStatement ps = connection.prepareStatement(d)) {
            ps.setString(1, token);
            ps.executeUpdate();
        }
    }

    /* ------------------- Password hashing & checking ------------------- */

    private String hashPassword(String plain) {
        // BCrypt expects a salt via BCrypt.gensalt(rounds). We set rounds to bcryptLogRounds.
        String salt = BCrypt.gensalt(bcryptLogRounds);
        // hashpw embeds the salt and cost in the returned string, so checkPassword needs only that
        // string; cost 12 means 2^12 key-setup rounds.
        return BCrypt.hashpw(plain, salt);
    }

    /**
     * BCrypt.checkpw throws IllegalArgumentException on a badly formed hash; it is turned into
     * false so a corrupt row reads as a wrong password.
     */
    private boolean checkPassword(String plain, String hash) {
        try {
            return BCrypt.checkpw(plain, hash);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Zero or negative lengths fall back to 24. For length 40, 40 random bytes give 80 hex
     * characters, and the first 40 are returned.
     */
    private String randomToken(int length) {
        // generate hex token
        if (length <= 0) length = 24;
        byte[] bytes = new byte[length];
        secureRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(length * 2);
        // %02x writes each byte as two lowercase hex digits, keeping leading zeros, so 0x0a
        // becomes "0a".
        for (byte b : bytes) sb.append(String.format("%02x", b));
        // cut to requested approx length (hex doubles size)
        return sb.toString().substring(0, Math.min(length, sb.length()));
    }

    /* ------------------- Cleanup & maintenance ------------------- */

    private void scheduleCleanupTask() {
        // Runs off the main thread, first after cleanupIntervalTicks and then every
        // cleanupIntervalTicks.
        new BukkitRunnable() {
            @Override
            public void run() {
                long now = Instant.now().getEpochSecond();
                // expire sessions
                sessions.entrySet().removeIf(e -> e.getValue().lastActive + sessionTimeoutSeconds < now);

                // purge expired recovery tokens in memory and DB (best-effort)
                cleanupExpiredRecoveryTokens();

                // remove failed attempts whose lock has passed
                cleanupOldFailedAttempts();
            }
        }.runTaskTimerAsynchronously(plugin, cleanupIntervalTicks, cleanupIntervalTicks);
    }

    /**
     * Memory is pruned at once, while the table delete runs in a separate background runnable with
     * the same cutoff time.
     */
    private void cleanupExpiredRecoveryTokens() {
        long now = Instant.now().getEpochSecond();
        recoveryTokens.entrySet().removeIf(e -> e.getValue().expiresAt < now);

        // also delete in DB
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    String del = "DELETE FROM recovery_tokens WHERE expires_at < ?";
                    try (PreparedStatement ps = connection.prepareStatement(del)) {
                        ps.setLong(1, now);
                        ps.executeUpdate();
                    }
                } catch (SQLException ex) {
                    plugin.getLogger().warning("Error limpiando recovery tokens: " + ex.getMessage());
                }
            }
        }.runTaskAsynchronously(plugin);
    }

    /**
     * Entries with lockedUntil 0 (counting but never locked) are kept, so their count carries over
     * until a success or a lock that later passes.
     */
    private void cleanupOldFailedAttempts() {
        long now = Instant.now().getEpochSecond();
        // An entry is dropped only when it was locked and the lock has passed.
        failedAttempts.entrySet().removeIf(e -> e.getValue().lockedUntil > 0 && e.getValue().lockedUntil < now);
    }

    /* ------------------- Migration / helpers ------------------- */

    /**
     * Placeholder for migrating YAML storage to SQLite.
     * Currently only logs a notice when the given YAML file exists.
     */
    public void migrateFromYamlIfNeeded(File yamlFile) {
        // Only logs when the file exists; a null or missing file returns silently.
        if (yamlFile == null || !yamlFile.exists()) return;
        plugin.getLogger().info("Se detect\u00f3 archivo YAML antiguo. Implementa migrateFromYamlIfNeeded() si quieres migrar.");
    }

    /* ------------------- Internal DTOs / Callback ------------------- */

    private static class SessionInfo {
        final UUID uuid;
        final String username;
        /**
         * volatile so that a refresh by isLogged on one thread is seen by the cleanup runnable on
         * another.
         */
        volatile long lastActive;
        SessionInfo(UUID uuid, String username, long lastActive) {
            this.uuid = uuid;
            this.username = username;
            this.lastActive = lastActive;
        }
    }

    /**
     * Changed in place by loginAsync; attempts counts failures and lockedUntil is epoch seconds,
     * with 0 meaning never locked.
     */
    private static class FailedAttempts {
        int attempts;
        long lockedUntil;
        FailedAttempts(int attempts, long lockedUntil) {
            this.attempts = attempts;
            this.lockedUntil = lockedUntil;
        }
    }

    /**
     * Immutable; expiresAt is epoch seconds.
     */
    private static class RecoveryTokenInfo {
        final String username;
        final long expiresAt;
        RecoveryTokenInfo(String username, long expiresAt) {
            this.username = username;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Methods here report success as (true, null) or (value, null), and failure as (false or null,
     * message); callers are invoked on whichever thread did the work.
     */
    public interface AuthCallback<T> {
        void onComplete(T result, String message);
    }

    /* ------------------- Optional utility: force reload cache ------------------- */

    public void reloadCacheAsync(AuthCallback<Boolean> callback) {
        // Both caches are cleared before the query, so isRegistered reports false until it
        // finishes, and a failed query leaves them empty.
        new BukkitRunnable() {
            @Override
            public void run() {
                accountsCache.clear();
                uuidToUsername.clear();
                String q = "SELECT uuid, username, password_hash FROM accounts";
                try (PreparedStatement ps = connection.prepareStatement(q);
                     ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        UUID uuid = UUID.fromString(rs.getString("uuid"));
                        String username = rs.getString("username");
                        String hash = rs.getString("password_hash");
                        accountsCache.put(uuid, hash);
                        uuidToUsername.put(uuid, username);
                    }
                    callback.onComplete(true, null);
                } catch (SQLException ex) {
                    plugin.getLogger().warning("Error recargando cache: " + ex.getMessage());
                    callback.onComplete(false, "Error recargando cache.");
                }
            }
        }.runTaskAsynchronously(plugin);
    }

    /* ------------------- Utility: delete account (async) ------------------- */

    public void deleteAccountAsync(String username, AuthCallback<Boolean> callback) {
        Objects.requireNonNull(username);
        String uname = username.toLowerCase(Locale.ROOT);
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    String del = "DELETE FROM accounts WHERE username = ?";
                    try (PreparedStatement ps = connection.prepareStatement(del)) {
                        ps.setString(1, uname);
                        // changed is the number of rows removed; more than one is possible because
                        // username is not unique.
                        int changed = ps.executeUpdate();
                        // remove from cache as well; caches are keyed by uuid
                        uuidToUsername.entrySet().removeIf(e -> {
                            if (!uname.equals(e.getValue())) return false;
                            accountsCache.remove(e.getKey());
                            return true;
                        });
                        // Zero deleted rows are reported as not found, with false.
                        callback.onComplete(changed > 0, changed > 0 ? null : "Cuenta no encontrada.");
                    }
                } catch (SQLException ex) {
                    plugin.getLogger().severe("Error eliminando cuenta: " + ex.getMessage());
                    callback.onComplete(false, "Error eliminando cuenta.");
                }
            }
        }.runTaskAsynchronously(plugin);
    }

    /* ------------------- Extensible: logging / debug ------------------- */

    public Map<String, Object> getDebugInfo() {
        // LinkedHashMap keeps insertion order, so the keys come out in the order listed here.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("accounts_cached", accountsCache.size());
        m.put("sessions_active", sessions.size());
        m.put("recovery_tokens_cached", recoveryTokens.size());
        m.put("failed_attempts_tracked", failedAttempts.size());
        m.put("session_timeout_seconds", sessionTimeoutSeconds);
        m.put("max_failed_attempts", maxFailedAttempts);
        m.put("lock_duration_seconds", lockDurationSeconds);
        return m;
    }
}
