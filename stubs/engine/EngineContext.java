// Stands in for the engine library's context (part of the adapter in Engine.java): hands on to
// jeromq's zmq.Ctx.
package engine;

import zmq.Ctx;
import zmq.ZError;

public final class EngineContext {

    private final Ctx ctx;

    EngineContext(Ctx ctx) {
        this.ctx = ctx;
    }

    public Endpoint createEndpoint(int type) {
        try {
            return new Endpoint(ctx.createSocket(type));
        } catch (ZError.CtxTerminatedException e) {
            throw new EngineException(e);
        }
    }

    public void terminate() {
        ctx.terminate();
    }
}
