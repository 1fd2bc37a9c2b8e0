/*
 * Chooses the menu entries: the driving set when guidance, a busy reroute or a short route is
 * active, and the planning set otherwise.
 */
package br.com.alrevik.gps;

public final class MenuPolicy {
  private MenuPolicy() {}

  public static boolean driving(boolean guiding, boolean rerouteBusy, boolean shortRoute) {
    return guiding || rerouteBusy || shortRoute;
  }

  public static String[] entries(boolean driving, boolean rerouteBusy, boolean shortRoute) {
    return driving(driving, rerouteBusy, shortRoute)
        ? new String[] {"Som", "Minha rota", "Encerrar navegação"}
        : new String[] {"Destinos", "Trajetos", "Ajustes"};
  }
}
