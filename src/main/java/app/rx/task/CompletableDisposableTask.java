/*
 * Completable observer helper with two behaviours, picked by constructor. In mode 0 it receives
 * the upstream terminal event, stores any error in source, and schedules itself through the
 * SingleSourceSupplier. Its run then replays onError or onSuccess to downstream on that scheduler.
 * In mode 1 it is a Runnable that, when run, subscribes its MultiTypeHolder source to itself, and
 * it forwards terminal events straight to downstream. In both modes this AtomicReference holds the
 * current Disposable, which dispose clears.
 */
package app.rx.task;

import app.browser.MultiTypeHolder;
import app.core.ConstraintFlags;
import app.disposable.AtomicDisposable;
import app.disposable.DisposableHelper;
import disposables.Disposable;
import java.util.concurrent.atomic.AtomicReference;
import observers.ErrorObserver;
import schedulers.SingleSourceSupplier;

public final class CompletableDisposableTask extends AtomicReference implements ErrorObserver, Disposable, Runnable {

    // 0: re-delivers the terminal event through the scheduler, otherwise subscribes to the source when run
    public final int mode;

    /**
     * Observer that receives the terminal event in both modes.
     */
    public final Object downstream;
    /**
     * In mode 0, the scheduler supplier; in mode 1, an AtomicDisposable that dispose also
     * disposes.
     */
    public final Object mapper;

    /**
     * In mode 0, the error to deliver, or null for success; in mode 1, the source subscribed in
     * run.
     */
    public Object source;

    public CompletableDisposableTask(ErrorObserver downstream, SingleSourceSupplier mapper) {
        super();
        this.mode = 0;
        this.downstream = downstream;
        this.mapper = mapper;
    }

    @Override
    public final void dispose() {
        switch (mode) {
            case 0: {
                DisposableHelper.dispose(this);
                break;
            }
            default: {
                DisposableHelper.dispose(this);
                AtomicDisposable disposable = (AtomicDisposable) this.mapper;
                DisposableHelper.dispose(disposable);
                break;
            }
        }
    }

    @Override
    public final void onError(Throwable error) {
        switch (mode) {
            case 0: {
                this.source = error;
                // The error is stored before scheduling so that run finds it. Replace swaps in the
                // scheduled task's disposable, so a later dispose reaches the scheduled delivery.
                DisposableHelper.replace(this, ((SingleSourceSupplier) this.mapper).schedule(this));
                break;
            }
            default: {
                ((ErrorObserver) this.downstream).onError(error);
                break;
            }
        }
    }

    @Override
    public final void onSubscribe(Disposable d) {
        switch (mode) {
            case 0: {
                // Downstream receives this task, not the upstream disposable, and only when set
                // reports success.
                if (DisposableHelper.set(this, d)) {
                    ((ErrorObserver) this.downstream).onSubscribe(this);
                }
                break;
            }
            default: {
                // Mode 1 does not call downstream.onSubscribe here, and the result of set is
                // ignored.
                DisposableHelper.set(this, d);
                break;
            }
        }
    }

    @Override
    public final void onSuccess() {
        switch (mode) {
            case 0: {
                // Success leaves source null, so run delivers onSuccess unless an error was stored
                // earlier.
                DisposableHelper.replace(this, ((SingleSourceSupplier) this.mapper).schedule(this));
                break;
            }
            default: {
                ((ErrorObserver) this.downstream).onSuccess();
                break;
            }
        }
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                Object observer = this.downstream;
                Throwable error = (Throwable) this.source;
                if (error != null) {
                    ((ErrorObserver) observer).onError(error);
                } else {
                    ((ErrorObserver) observer).onSuccess();
                }
                break;
            }
            default: {
                MultiTypeHolder cursor = (MultiTypeHolder) this.source;
                try {
                    cursor.subscribeActual(this);
                } catch (NullPointerException e) {
                    throw e;
                } catch (Throwable e) {
                    ConstraintFlags.checkFatal(e);
                    NullPointerException npe = new NullPointerException("subscribeActual failed");
                    npe.initCause(e);
                    throw npe;
                }
                break;
            }
        }
    }

    public CompletableDisposableTask(ErrorObserver observer, MultiTypeHolder source) {
        super();
        this.mode = 1;
        // The cast requires the observer to also be an AtomicReference; otherwise this constructor
        // throws ClassCastException.
        this.downstream = (AtomicReference) observer;
        this.source = source;
        this.mapper = new AtomicDisposable();
    }
}
