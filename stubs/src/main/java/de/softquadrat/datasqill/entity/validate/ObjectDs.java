// Stand-in for the host framework: a source or target object of an action.
package de.softquadrat.datasqill.entity.validate;

/**
 * An object of an action: its type (7 = Excel file), its owner (a directory) and its name.
 */
public class ObjectDs {

    private final Long sqtsObjectTypeId;
    private final String objectOwner;
    private final String objectName;

    /**
     * @param sqtsObjectTypeId the object type
     * @param objectOwner the owner
     * @param objectName the name
     */
    public ObjectDs(Long sqtsObjectTypeId, String objectOwner, String objectName) {
        this.sqtsObjectTypeId = sqtsObjectTypeId;
        this.objectOwner = objectOwner;
        this.objectName = objectName;
    }

    /**
     * @return the object type
     */
    public Long getSqtsObjectTypeId() {
        return sqtsObjectTypeId;
    }

    /**
     * @return the owner
     */
    public String getObjectOwner() {
        return objectOwner;
    }

    /**
     * @return the name
     */
    public String getObjectName() {
        return objectName;
    }
}
