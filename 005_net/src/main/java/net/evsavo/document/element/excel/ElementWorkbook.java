package net.evsavo.document.element.excel;

public class ElementWorkbook {
    public ElementWorkbook() {}
    public ElementWorkbook(ElementWorkbook copy) {}
    public static class DefinedName { }
    public static class Sheet { }
}
