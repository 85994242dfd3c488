/*
 * Declares a single display callback that takes four integers.
 */
package elreto;

public interface GobanInterface {
  public void display(int p1, int p2, int p3, int p4);
}
