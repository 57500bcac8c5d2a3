package cz.drabevex.securewinbox.beans;

/**
 * One object a password preset is assigned to: its kind and name.
 */
public class AssignmentInfo {

    private final AssignmentType type;
    private final String name;

    public AssignmentInfo(AssignmentType type, String name) {
        this.type = type;
        this.name = name;
    }

    public AssignmentType getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
