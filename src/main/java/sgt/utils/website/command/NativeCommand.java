package sgt.utils.website.command;

import sgt.utils.website.request.NativeRequest;

/**
 * Base of the website commands: a request of several steps (typically the GetKey exchange, then
 * the encrypted post), started by execute(); its result reaches parserAndTellListener as a
 * request's does.
 */
public abstract class NativeCommand extends NativeRequest {
    protected NativeCommand(boolean shouldCache) {
        super(shouldCache);
    }
}
