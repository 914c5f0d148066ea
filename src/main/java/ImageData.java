/** Per UI form, the child node table read by SkillNode.getTableValue; no form opens a child. */
public interface ImageData {
    byte[][] data = new byte[12][];
}
