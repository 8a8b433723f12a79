package com.quararen.removed.test;

/** Thrown by assertions to fail the current scenario with a reason. */
public final class TestFailure extends RuntimeException {
    /**
     * This is unchecked, so scenario bodies can throw it without declaring it. The runner catches
     * it and records the message as the failure reason.
     */
    public TestFailure(String message) {
        super(message);
    }
}
