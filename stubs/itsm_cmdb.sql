-- STAND-IN for the ITSM CMDB database, another product that is not part of this module:
-- the tables that zeniusQuery.xml reads and writes (CI type, attribute, class-attribute map,
-- CI, CI data, group-list data and their three history tables) with the smallest seed:
-- the CI type "server", its class's attributes and the group-list "disk_list", whose
-- attribute_value lists its children's ids under "option". Loading it again starts afresh.
DROP TABLE IF EXISTS cmdb_ci_group_list_data_history, cmdb_ci_data_history, cmdb_ci_history,
    cmdb_ci_group_list_data, cmdb_ci_data, cmdb_ci, cmdb_class_attribute_map, cmdb_attribute, cmdb_type;

CREATE TABLE cmdb_type (
    type_id    varchar(50) PRIMARY KEY,
    p_type_id  varchar(50),
    type_name  varchar(100) NOT NULL,
    type_desc  varchar(200),
    type_alias varchar(100) NOT NULL UNIQUE,
    type_level integer,
    class_id   varchar(50) NOT NULL,
    type_icon  varchar(100)
);

CREATE TABLE cmdb_attribute (
    attribute_id    varchar(50) PRIMARY KEY,
    mapping_id      varchar(100),
    attribute_name  varchar(100) NOT NULL,
    attribute_desc  varchar(200),
    attribute_type  varchar(50) NOT NULL,
    attribute_text  varchar(100) NOT NULL,
    attribute_value text NOT NULL
);

CREATE TABLE cmdb_class_attribute_map (
    class_id        varchar(50) NOT NULL,
    attribute_id    varchar(50) NOT NULL REFERENCES cmdb_attribute (attribute_id),
    attribute_order integer NOT NULL,
    PRIMARY KEY (class_id, attribute_id)
);

CREATE TABLE cmdb_ci (
    ci_id      varchar(50) PRIMARY KEY,
    ci_no      varchar(50) NOT NULL UNIQUE,
    ci_name    varchar(100),
    ci_desc    varchar(200),
    ci_status  varchar(20),
    type_id    varchar(50) REFERENCES cmdb_type (type_id),
    interlink  boolean,
    mapping_id varchar(100)
);

CREATE TABLE cmdb_ci_data (
    ci_id        varchar(50) NOT NULL REFERENCES cmdb_ci (ci_id),
    attribute_id varchar(50) NOT NULL REFERENCES cmdb_attribute (attribute_id),
    value        text,
    PRIMARY KEY (ci_id, attribute_id)
);

CREATE TABLE cmdb_ci_group_list_data (
    ci_id           varchar(50) NOT NULL REFERENCES cmdb_ci (ci_id),
    attribute_id    varchar(50) NOT NULL REFERENCES cmdb_attribute (attribute_id),
    c_attribute_id  varchar(50) NOT NULL REFERENCES cmdb_attribute (attribute_id),
    c_attribute_seq integer NOT NULL,
    c_value         text,
    PRIMARY KEY (ci_id, attribute_id, c_attribute_id, c_attribute_seq)
);

CREATE TABLE cmdb_ci_history (
    history_id varchar(50) PRIMARY KEY,
    ci_id      varchar(50) NOT NULL,
    seq        integer NOT NULL,
    ci_no      varchar(50),
    ci_name    varchar(100),
    ci_status  varchar(20),
    type_id    varchar(50),
    class_id   varchar(50),
    ci_icon    varchar(100),
    ci_desc    varchar(200),
    interlink  boolean
);

CREATE TABLE cmdb_ci_data_history (
    history_id      varchar(50) PRIMARY KEY,
    ci_id           varchar(50) NOT NULL,
    seq             integer NOT NULL,
    attribute_id    varchar(50),
    attribute_name  varchar(100),
    attribute_desc  varchar(200),
    attribute_type  varchar(50),
    attribute_text  varchar(100),
    attribute_value text,
    value           text
);

CREATE TABLE cmdb_ci_group_list_data_history (
    history_id        varchar(50) PRIMARY KEY,
    seq               integer NOT NULL,
    ci_id             varchar(50) NOT NULL,
    attribute_id      varchar(50),
    c_attribute_id    varchar(50),
    c_attribute_seq   integer,
    c_attribute_name  varchar(100),
    c_attribute_desc  varchar(200),
    c_attribute_type  varchar(50),
    c_attribute_text  varchar(100),
    c_attribute_value text,
    c_value           text
);

INSERT INTO cmdb_type VALUES ('type_server', NULL, 'Server', 'Servers monitored by Zenius EMS', 'server', 1, 'class_server', 'server.png');

INSERT INTO cmdb_attribute VALUES
    ('attr_host_name', 'host_name', 'Host name', NULL, 'inputbox', 'Host name', '{}'),
    ('attr_ip_address', 'ip_address', 'IP address', NULL, 'inputbox', 'IP address', '{}'),
    ('attr_os_name', 'os_name', 'OS', NULL, 'inputbox', 'OS', '{}'),
    ('attr_location', 'location', 'Location', 'Not mapped: stays empty', 'inputbox', 'Location', '{}'),
    ('attr_disk_list', 'disk_list', 'Disks', NULL, 'group-list', 'Disks',
        '{"option": [{"id": "attr_disk_name"}, {"id": "attr_disk_size"}]}'),
    ('attr_disk_name', 'disk_name', 'Disk name', NULL, 'inputbox', 'Disk name', '{}'),
    ('attr_disk_size', 'disk_size', 'Disk size (GB)', NULL, 'inputbox', 'Disk size (GB)', '{}');

INSERT INTO cmdb_class_attribute_map VALUES
    ('class_server', 'attr_host_name', 1),
    ('class_server', 'attr_ip_address', 2),
    ('class_server', 'attr_os_name', 3),
    ('class_server', 'attr_location', 4),
    ('class_server', 'attr_disk_list', 5);
