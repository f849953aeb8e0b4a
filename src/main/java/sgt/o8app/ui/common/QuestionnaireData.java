package sgt.o8app.ui.common;

/** Parts of the "questionnaire" OneLink value, in the order its "_"-separated parts come (OneLinkHelper.getKeyPart). */
public enum QuestionnaireData {
    TEL, TITLE, MSG1, MSG2
}
