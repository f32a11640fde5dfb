/*
 * Describes a device through nested Model and OS holders, a model name plus OS name and version;
 * both are pre-built final fields.
 */
package jp.co.cyberagent.base.dto;

public class ParrotUserDevice extends Loggable {
    public static class Model extends Loggable {
        public String name;
    }

    public static class OS extends Loggable {
        public String name;
        public String version;
    }

    public final Model model = new Model();
    public final OS os = new OS();
}
