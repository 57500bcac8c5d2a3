package cz.drabevex.securewinbox.ex;

/**
 * A box with the same name already stands under the same parent. The id of that box is null when
 * the duplicate is a save still in progress.
 */
public class DuplicateBoxException extends AppValidationException
{
    private static final long serialVersionUID = 4203356960744113427L;

    private static final String MESSAGE_LOC = "m:safebox.duplicate";
    private static final String MESSAGE     = "duplicate safebox";

    private final Integer duplicateBoxId;

    public DuplicateBoxException(Integer duplicateBoxId)
    {
        super("name", MESSAGE_LOC, MESSAGE);
        this.duplicateBoxId = duplicateBoxId;
    }

    public Integer getDuplicateBoxId()
    {
        return duplicateBoxId;
    }
}
