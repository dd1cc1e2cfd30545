/*
 * Contract for sources that report to a SingleObserver once subscribed.
 */
package scheduler;

public interface SingleSource {
    void subscribe(SingleObserver singleObserver);
}
