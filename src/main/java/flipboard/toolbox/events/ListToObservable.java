/*
 * Function that turns a list into an Observable emitting each element in list order, suited to
 * flatMap.
 */
package flipboard.toolbox.events;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class ListToObservable<T> implements Func1<List<T>, Observable<T>> {
    @Override
    public Observable<T> call(List<T> list) {
        return Observable.from(list);
    }
}
