// Stand-in for FlowUpdater, which the registry does not serve: written from how App and Installer call it.
package fr.flowarg.flowupdater.versions;

public class VanillaVersion {
    private final String name;

    private VanillaVersion(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public static class VanillaVersionBuilder {
        private String name;

        public VanillaVersionBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public VanillaVersion build() {
            return new VanillaVersion(this.name);
        }
    }
}
