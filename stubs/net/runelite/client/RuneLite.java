/*
 * Stand-in for the game client's main class. The real client is a host
 * program that this project does not rebuild; this one only says that it
 * started, and with which arguments.
 */
package net.runelite.client;

import java.util.Arrays;

public class RuneLite {

    public static void main(String[] args) {
        System.out.println("Client stand-in started with arguments " + Arrays.toString(args));
    }
}
