package co.uk.elletix.models;

import java.util.ArrayList;

/**
 * Structure for keeping together checklist and a queue of operations
 */
public class OperationPrepare {

    public ArrayList<OperationPost> operations = new ArrayList<OperationPost>();
    public Checklist checklist;

}
