/*
 * An Exception carrying a string id, a user-facing message and an optional internal message. It
 * also keeps an Exception created at construction to record where the error was built. The
 * constructors chain down to the (id, cause, errorMessage) one, which sets id, message and
 * construction stack. The copy constructor instead copies the id and both messages from another
 * RsError and keeps that error's cause.
 */
package rs.lib.core;

public final class RsError extends Exception {
	private String id;
	private String errorMessage;
	/**
	 * Set only by the (id, cause, errorMessage) constructor, so an RsError built by copying keeps
	 * this null.
	 */
	public Exception constructionStack;
	private String internalMessage;

	static {
		new Companion();
	}

	public final Exception getConstructionStack() {
		return this.constructionStack;
	}

	public final String getId() {
		return this.id;
	}

	public final String getInternalMessage() {
		return this.internalMessage;
	}

	public final String getErrorMessage() {
		return this.errorMessage;
	}

	public RsError(RsError error) {
		super(error.getCause());
		this.copyFrom(error);
	}

	@Override
	public String toString() {
		String buf = "id=" + this.id + ", message=" + this.errorMessage + "\"";
		// The internal message is appended under an "internal..." line only when it is non-null.
		return this.internalMessage != null ? buf + "\ninternal...\n" + this.internalMessage : buf;
	}

	public final void setInternalMessage(String value) {
		this.internalMessage = value;
	}

	public RsError(String id, String internalMessage) {
		this(id, (String) null, internalMessage);
	}

	public RsError(String id, String errorMessage, String internalMessage) {
		this(id, (Exception) null, errorMessage);
		this.internalMessage = internalMessage;
	}

	public RsError(Exception cause, String errorMessage) {
		// Uses the fixed id "error".
		this("error", cause, (String) errorMessage);
	}

	public RsError(String id, Exception cause, String errorMessage) {
		super(cause);
		this.id = id;
		this.errorMessage = errorMessage;
		this.constructionStack = new Exception();
	}

	public final void copyFrom(RsError error) {
		// details, kind and constructionStack are not copied.
		this.id = error.id;
		this.errorMessage = error.errorMessage;
		this.internalMessage = error.internalMessage;
	}

	private String details;

	public final String getDetails() {
		return this.details;
	}

	public final void setDetails(String value) {
		this.details = value;
	}

	private String kind;

	public final String getKind() {
		return this.kind;
	}

	public final void setKind(String value) {
		this.kind = value;
	}

	public static final class Companion {
		private Companion() {
		}
	}
}
