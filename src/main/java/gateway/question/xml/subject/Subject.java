/*
 * Represents one node of a serializable subject tree. Each node has a UID, an optional modifiedBy
 * UID, localized names, the UIDs of attached questions and child subjects. One constructor copies
 * the id, modifiedBy and names from a SubjectDTO. Another builds a fixed three-level sample tree
 * under a root id supplied by the caller. Child nodes are plain Subject objects whose public
 * fields are filled in directly.
 */
package gateway.question.xml.subject;

import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.SubjectDTO;
import com.tallezo.velrenor.pm.dto.SubjectNameDTO;

import gateway.question.xml.name.Name;
import gateway.question.xml.uid.UID;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class Subject implements Serializable {
    private static final long serialVersionUID = 1L;
    public UID uid;
    public UID modifiedBy;
    /**
     * names, questionUids and subjects stay null whenever a constructor has nothing to put in
     * them, so readers must allow for null rather than an empty Vector.
     */
    public Vector<Name> names;
    public Vector<UID> questionUids;
    public Vector<Subject> subjects;

    public Subject() {
    }

    /**
     * Convert SubjectDTO to persisted Subject object/structure
     * Does not handle: questionIds, subjects
     * @param subjDTO the subject to convert
     * @throws ServiceProviderException 
     */
    public Subject(SubjectDTO subjDTO) throws ServiceProviderException {
        this.uid = new UID(subjDTO.getUid());
        // modifiedBy is copied only when present and otherwise stays null.
        if (subjDTO.getModifiedBy() != null) {
            this.modifiedBy = new UID(subjDTO.getModifiedBy());
        }
        List<SubjectNameDTO> subjNames = subjDTO.getNames();
        int n;
        // n is assigned only when the list is non-null. A null or empty name list leaves names
        // null instead of creating an empty Vector.
        if (subjNames != null && (n = subjNames.size()) > 0) {
            this.names = new Vector<Name>();
            // Sizing the Vector to n first makes every index from 0 to n-1 valid for setElementAt,
            // so names keep the DTO's order.
            this.names.setSize(n);
            for (int i = 0; i < n; i++) {
                this.names.setElementAt(new Name(subjNames.get(i)), i);
            }
        }
    }

    // Simple constructor with hard-coded values
    public Subject(String sUidStr) {
        // The id string is trimmed before parsing, so surrounding spaces are accepted. A malformed
        // UUID makes UUID.fromString throw IllegalArgumentException.
        this.uid = new UID(UUID.fromString(sUidStr.trim()));
        // ============
        // root subject
        // ============
        this.questionUids = new Vector<UID>();
        this.questionUids.setSize(2);
        this.questionUids.setElementAt(new UID(UUID.fromString("052df2c6-d770-4041-bd88-808ec6e90de8")), 0);
        this.questionUids.setElementAt(new UID(UUID.fromString("31483db8-5328-41e5-8655-71ac339428ea")), 1);
        this.names = new Vector<Name>();
        this.names.setSize(2);
        // Every Name in this tree is given the same UID as its third argument.
        this.names.setElementAt(new Name("Mathematics", "en", new UID(UUID.fromString("a8c40cb6-7fb7-49cc-83f2-6447be272794"))), 0);
        this.names.setElementAt(new Name("math\ufffdmatiques", "fr", new UID(UUID.fromString("a8c40cb6-7fb7-49cc-83f2-6447be272794"))), 1);
        // su1_1_1 (leaf)
        Subject su1_1_1 = new Subject();
        // Leaves are built before their parents so they exist when attached by reference. Leaf
        // nodes keep subjects null.
        su1_1_1.uid = new UID(UUID.fromString("e103ac82-cd97-4e7e-adb6-790ce4e06c0b"));
        su1_1_1.questionUids = new Vector<UID>();
        su1_1_1.questionUids.setSize(1);
        su1_1_1.questionUids.setElementAt(new UID(UUID.fromString("d1312497-5898-40fe-8c5b-2f0612224ec6")), 0);
        su1_1_1.names = new Vector<Name>();
        su1_1_1.names.setSize(3);
        su1_1_1.names.setElementAt(new Name("Polynomials", "en", new UID(UUID.fromString("a8c40cb6-7fb7-49cc-83f2-6447be272794"))), 0);
        su1_1_1.names.setElementAt(new Name("polyn\ufffdmes", "fr", new UID(UUID.fromString("a8c40cb6-7fb7-49cc-83f2-6447be272794"))), 1);
        su1_1_1.names.setElementAt(new Name("polynomen", "nl", new UID(UUID.fromString("a8c40cb6-7fb7-49cc-83f2-6447be272794"))), 2);
        // su1_2 (leaf)
        Subject su1_2 = new Subject();
        su1_2.uid = new UID(UUID.fromString("118f1eec-5f99-4b20-9674-420bd7c0d895"));
        su1_2.questionUids = new Vector<UID>();
        su1_2.questionUids.setSize(3);
        su1_2.questionUids.setElementAt(new UID(UUID.fromString("59f96130-555b-472d-a6c9-311b32a3d27f")), 0);
        su1_2.questionUids.setElementAt(new UID(UUID.fromString("f427cfcb-5925-4d36-aa31-ced28c0fcd7f")), 1);
        su1_2.questionUids.setElementAt(new UID(UUID.fromString("847aa9c2-f65e-4efb-84d7-2aa52b8595c6")), 2);
        su1_2.names = new Vector<Name>();
        su1_2.names.setSize(1);
        su1_2.names.setElementAt(new Name("calcul", "fr", new UID(UUID.fromString("a8c40cb6-7fb7-49cc-83f2-6447be272794"))), 0);
        // ======
        // Su1_1
        // ======
        Subject su1_1 = new Subject();
        // su1_1 gets no questionUids, so that field stays null. Questions under it appear only in
        // its child su1_1_1.
        su1_1.uid = new UID(UUID.fromString("31c81e5b-96c3-4865-85e7-fc4a8ba8c185"));
        su1_1.names = new Vector<Name>();
        su1_1.names.setSize(3);
        su1_1.names.setElementAt(new Name("alg\ufffdbre", "fr", new UID(UUID.fromString("a8c40cb6-7fb7-49cc-83f2-6447be272794"))), 0);
        su1_1.names.setElementAt(new Name("Ailg\ufffdabar", "ga", new UID(UUID.fromString("a8c40cb6-7fb7-49cc-83f2-6447be272794"))), 1);
        su1_1.names.setElementAt(new Name("Algebra", "en", new UID(UUID.fromString("a8c40cb6-7fb7-49cc-83f2-6447be272794"))), 2);
        su1_1.subjects = new Vector<Subject>();
        su1_1.subjects.setSize(1);
        su1_1.subjects.setElementAt(su1_1_1, 0);
        // ======
        // root subject children
        // ======
        this.subjects = new Vector<Subject>();
        // The finished root has two questions and two children: su1_1, which holds su1_1_1, and
        // su1_2, a leaf with three questions.
        this.subjects.setSize(2);
        this.subjects.setElementAt(su1_1, 0);
        this.subjects.setElementAt(su1_2, 1);

    }

}
