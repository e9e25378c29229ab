/*
 * run performs one mode's work and returns a count of results.
 */
package cloud.tormevex.ninjas.heaphunter;

public interface Operation {

    int run() throws Exception;
}
