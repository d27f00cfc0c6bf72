/*
 * Holds the paused state of a call into f_2.c, with its owner, saved result, label and manager
 * slot; resuming stores the result, sets label's high bit and re-enters f_2.c.
 */
package ads.topics;

import ads.topics.f_2;

public final class GetTopicsContinuation extends e8.c_2 {
    public f_2 manager;
    public java.lang.Object result;
    public int label;
    public final f_2 owner;

    public GetTopicsContinuation(final f_2 owner, final c8.d_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final java.lang.Object invokeSuspend(final java.lang.Object result) {
        this.result = result;
        // The high bit is set before re-entry so f_2.c receives this continuation with that flag
        // on.
        label |= 0x80000000;
        return f_2.c(this.owner, null, this);
    }

}
