/*
 * Collects one entry per distinct class member, keyed by its enclosing element, kind and text, and
 * writes the entries as tab-separated files: one combined file and one per class. Callers register
 * members first and save afterwards. Entries keep insertion order, and each member's type is split
 * into a base type and its generic arguments.
 */
package net.bellavo.kapt.proc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;

class MemberRegistry {
    private final LinkedHashMap<String, MemberEntry> members = new LinkedHashMap<>();

    private String memberKey(Element memberElem) {
        return String.format("%s::%s:%s", memberElem.getEnclosingElement(), memberElem.getKind(), memberElem);
    }

    void register(Element memberElem) {
        final String key = memberKey(memberElem);
        // A member met again, e.g. through a second annotation, keeps its first entry.
        if (members.containsKey(key)) {
            return;
        }
        final Element classElem = memberElem.getEnclosingElement();
        List<String> args = new ArrayList<>();
        MemberEntry entry = new MemberEntry();
        entry.className = classElem.toString();
        entry.kind = memberElem.getKind().toString();
        if (memberElem instanceof ExecutableElement) {
            ExecutableElement executableElement = (ExecutableElement) memberElem;
            entry.member = signature(executableElement);
            // The list is attached before it is filled, and the entry holds that same list; fields
            // keep the empty default, so their args column is blank.
            entry.args = args;
            for (VariableElement paramElement: executableElement.getParameters()) {
                args.add(paramElement.toString());
            }
            // For constructors this is the void type.
            entry.setSplitType(executableElement.getReturnType());
        } else if (memberElem instanceof VariableElement) {
            VariableElement variableElement = (VariableElement) memberElem;
            entry.member = variableElement.getSimpleName().toString();
            entry.setSplitType(variableElement.asType());
        }
        // Any other element kind leaves member, type and typeParams null, which printf writes as
        // null.
        members.put(key, entry);
    }

    /**
     * Builds name(type,type) with each parameter type stripped by justType, e.g. parameters String
     * s and List<String> l give m(java.lang.String,java.util.List).
     */
    private static String signature(ExecutableElement methodElem) {
        StringBuilder sb = new StringBuilder(methodElem.getSimpleName().toString());
        sb.append('(');

        boolean first = true;
        for (VariableElement parameter: methodElem.getParameters()) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            sb.append(justType(parameter.asType()));
        }
        sb.append(')');
        return sb.toString();
    }

    void saveRegistry(File outputFile) throws FileNotFoundException {
        try (PrintWriter pw = new PrintWriter(outputFile)) {
            for (MemberEntry memberEntry : members.values()) {
                pw.printf("%s\t%s\t%s\t%s\t%s\t%s%n", memberEntry.className, memberEntry.kind, memberEntry.member, String.join(",", memberEntry.args), memberEntry.type, memberEntry.typeParams);
            }
        }
    }

    void saveRegistryPerClass(File dir) throws FileNotFoundException {
        Map<String, List<MemberEntry>> byclass = new LinkedHashMap<>();
        for (MemberEntry memberEntry : members.values()) {
            // Groups keep the order in which each class first appears in the registry.
            List<MemberEntry> classEntries = byclass.computeIfAbsent(memberEntry.className, k -> new ArrayList<>());
            classEntries.add(memberEntry);
        }

        for (Map.Entry<String, List<MemberEntry>> entry : byclass.entrySet()) {
            // Same columns as saveRegistry minus the class name, which goes into the file name.
            try (PrintWriter pw = new PrintWriter(new File(dir, entry.getKey() + "_MEMBERS.tsv"))) {
                for (MemberEntry memberEntry : entry.getValue()) {
                    pw.printf("%s\t%s\t%s\t%s\t%s%n", memberEntry.kind, memberEntry.member, String.join(",", memberEntry.args), memberEntry.type, memberEntry.typeParams);
                }
            }
        }
    }
    private static String justType(TypeMirror typeMirror) {
        String s = typeMirror.toString();
        s = s.replaceAll("<.*", "");
        s = s.replaceAll(".*:: ", "");
        s = s.replaceAll("@[\\w.$]+(\\([^)]*\\))? ", "");
        s = s.replaceAll("\\)$", "");
        return s.trim();
    }

    static class MemberEntry {
        private String className;
        private String kind;
        private String member;
        private List<String> args = Collections.emptyList();
        private String type;
        private String typeParams;

        void setSplitType(TypeMirror typeMirror) {
            String t = typeMirror.toString();
            // Splits at the first '<' and drops the last character, e.g.
            // java.util.Map<java.lang.String,java.lang.Integer> gives type java.util.Map and
            // typeParams java.lang.String,java.lang.Integer.
            final int openIndex = t.indexOf('<');
            if (openIndex < 0) {
                type = t;
                typeParams = "";
            } else {
                type = t.substring(0, openIndex);
                typeParams = t.substring(openIndex + 1, t.length() - 1);
            }
        }
    }
}
