// Stand-in for the yang engine (served by no registry): how the state system is updated.
package yang.model.enums;

public enum UpdateMode {
	ASYNCHRONOUS
}
