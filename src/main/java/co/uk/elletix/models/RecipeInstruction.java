/*
 * One recipe step, held as exposed text; Recipe keeps these in its instructions list.
 */
package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class RecipeInstruction implements Serializable {

    private static final long serialVersionUID = -5533771204883084491L;

    @Expose
    public String text;

    public String getText() {
        return text;
    }
}
