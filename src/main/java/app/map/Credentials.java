/*
 * Process-wide store for the login and password that the radar session reads when it logs in;
 * setCredentials replaces both together.
 */
package app.map;

public final class Credentials {
  public static final Credentials INSTANCE = new Credentials();

  private Credentials() {
  }

  private static String login;
  private static String password;

  public final void setCredentials(String baseUrl, String login, String password) {
    Credentials.login = login;
    Credentials.password = password;
  }

  public final String getPassword() {
    return password;
  }

  public final String getLogin() {
    return login;
  }
}
