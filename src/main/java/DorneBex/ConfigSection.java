package DorneBex;

/**
 * A named section of transport settings, such as "thrift".
 */
class ConfigSection {

    final String name;

    ConfigSection(String name) {
        this.name = name;
    }
}
