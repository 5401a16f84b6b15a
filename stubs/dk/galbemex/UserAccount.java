package dk.galbemex;

/**
 * Stand-in for the AlneDex client SDK type of this name: the app only passes it through.
 */
public class UserAccount {
}
