/*
 * Interactive command-line tool that sets a new password for a user directly in the H2 database
 * over JDBC. main rejects any arguments and the constructor requires a console. resetPassword then
 * runs its steps in order: load the H2 driver, build the JDBC URL from the entered or default
 * path, connect, ask for an existing user email (listing users on request), read the new password
 * without echo and store its BCrypt hash. The connection and shared statement are held in fields
 * so that closeResources can release them in the finally block, whichever step failed.
 */
package com.talnolio.ls.service;

import com.talnolio.ls.util.MiscUtil;

import java.io.Console;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.mindrot.jbcrypt.BCrypt;

public class PasswordResetter {

    /**
     * A relative path, so it resolves against the working directory the tool is started from.
     */
    private static final String DEFAULT_DATABASE_PATH = "." + File.separator + "data" + File.separator + "db" + File.separator + "db";

    private static final String DATABASE_USER = "admin";

    private Connection connection;

    private Statement statement = null;

    /**
     * Initialised before the constructor body runs, so the constructor can check it;
     * System.console() returns null when no interactive console is attached, for example with
     * redirected input.
     */
    private Console console = System.console();

    public static void main(String[] args) {
        // Any argument at all prints usage and exits with status 1, since every value is asked
        // interactively.
        if (args.length != 0) {
            echo();
            echo("Usage: reset-password.[sh|cmd]");
            echo("Without any arguments - all info will be asked interactively.");
            echo();
            System.exit(1);
        }

        PasswordResetter resetter = new PasswordResetter();
        resetter.resetPassword();
    }

    private PasswordResetter() {
        if (console == null) {
            echo("Console not found available via call to System.console(). Are you executing in real console environment?");
            System.exit(1);
        }
    }

    private void resetPassword() {
        try {
            Class.forName("org.h2.Driver");

            echo();
            echo("Press <ENTER> to use default database location (this is probably what you want to do). ");
            echo("If you have overridden the default database location, please provide the full file system path to the database file (*.h2.db).");
            String dbUrlFromConsole = console.readLine();
            dbUrlFromConsole = dbUrlFromConsole.trim();
            String fullDbUrl = null;
            // An empty or whitespace-only answer selects DEFAULT_DATABASE_PATH.
            if (dbUrlFromConsole.length() > 0) {
                fullDbUrl = toFullDbUrl(dbUrlFromConsole);
            } else {
                fullDbUrl = toFullDbUrl(DEFAULT_DATABASE_PATH);
            }

            echo();
            echo("Using database URL '" + fullDbUrl + "'");
            echo();

            // Connects with the fixed user and a value produced by MiscUtil.f from a constant; the
            // statement created next is reused by listUsers.
            connection = DriverManager.getConnection(fullDbUrl, DATABASE_USER, MiscUtil.f("7061353577307264"));
            statement = connection.createStatement();

            String email = readEmailFromConsole();

            echo();
            echo("Email found, insert new password:");

            // readPassword does not echo the typed characters.
            String password = new String(console.readPassword());
            updatePassword(email, password);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeResources();
        }
    }

    private String readEmailFromConsole() throws SQLException {
        while (true) {
            echo();
            echo("Insert user email address or \"list\" for a list of users");
            String line = console.readLine();
            // Only the exact lowercase word list, without surrounding spaces, shows users; the
            // loop repeats until an email that exists is entered.
            if ("list".equals(line)) {
                listUsers();
                continue;
            }

            boolean emailAddressExists = checkEmailExists(line);
            if (emailAddressExists) {
                return line;
            } else {
                echo();
                echo("No user with email '" + line + "' found from database!");
                echo();
            }
        }
    }

    private void listUsers() throws SQLException {
        final String query = "SELECT email FROM license_server_user";
        ResultSet rs = statement.executeQuery(query);

        echo();
        echo("List of user emails in the system:");
        while(rs.next()) {
            echo(rs.getString(1));
        }
    }

    private boolean checkEmailExists(String line) throws SQLException {
        final String query = "SELECT * FROM license_server_user WHERE email = ?";

        PreparedStatement emailStatement = connection.prepareStatement(query);
        try {
            emailStatement.setString(1, line);
            ResultSet rs = emailStatement.executeQuery();

            // Existence is decided by whether at least one row matches; the columns are not read.
            boolean returnedARow = rs.next();

            if (!returnedARow) {
                return false;
            } else {
                return true;
            }
        } finally {
            emailStatement.close();
        }
    }

    private void updatePassword(String email, String password) throws SQLException {
        echo("Going to reset password ..");

        // gensalt makes a new random salt on each call, so the same password gives a different
        // hash each time.
        final String cryptedPassword = BCrypt.hashpw(password, BCrypt.gensalt());
        final String resetPasswordQuery = "UPDATE license_server_user SET password = ? WHERE email = ?";
        int rowsUpdated;
        PreparedStatement updateStatement = connection.prepareStatement(resetPasswordQuery);
        try {
            updateStatement.setString(1, cryptedPassword);
            updateStatement.setString(2, email);
            rowsUpdated = updateStatement.executeUpdate();
        } finally {
            updateStatement.close();
        }

        // Any count other than one, including zero or several rows sharing the email, is reported
        // as a problem, but the update itself is not undone.
        if (rowsUpdated == 1) {
            echo();
            echo("Password was successfully updated!");
        } else {
            echo("Seems like there was something wrong.. number of rows updated = " + rowsUpdated);
        }
    }

    private void closeResources() {
        // The statement is closed only when a connection exists. Each close failure is printed
        // rather than thrown, so the connection close still runs.
        if (connection != null) {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            try {
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: /opt/app/data/db/db.h2.db loses its six-character .h2.db suffix and becomes
     * jdbc:h2:/opt/app/data/db/db;MVCC=TRUE; a path without the suffix is used as is.
     */
    private static String toFullDbUrl(String dbFileSystemPath) {
        if (dbFileSystemPath.endsWith(".h2.db")) {
            dbFileSystemPath = dbFileSystemPath.substring(0, dbFileSystemPath.length() - 6);
        }
        return "jdbc:h2:" + dbFileSystemPath + ";MVCC=TRUE";
    }

    private static void echo() {
        System.out.println();
    }

    private static void echo(Object o) {
        System.out.println(o);
    }
}
