/*
 * Leaves both isReady and whenReady to subclasses; it also implements the empty LocaleProvider
 * interface.
 */
package rs.lib.mp;

/**
 * A condition that becomes ready once; whenReady calls back right away when it already is.
 */
public abstract class ReadyCondition implements LocaleProvider {

    public abstract boolean isReady();

    public abstract void whenReady(ReadyCallback onReady);
}
