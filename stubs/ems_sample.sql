-- STAND-IN for the Zenius EMS database, another product that is not part of this module:
-- a small sample of the servers it monitors and their disks (several rows per server),
-- read by the query getEmsServerDiskList of zeniusQuery.xml. Loading it again starts afresh.
DROP TABLE IF EXISTS ems_disk;
DROP TABLE IF EXISTS ems_server;

CREATE TABLE ems_server (
    server_id   integer PRIMARY KEY,
    host_name   varchar(100) NOT NULL,
    description varchar(200) NOT NULL,
    ip_address  varchar(50),
    os_name     varchar(100)
);

CREATE TABLE ems_disk (
    server_id    integer NOT NULL REFERENCES ems_server (server_id),
    disk_name    varchar(50) NOT NULL,
    disk_size_gb integer NOT NULL,
    PRIMARY KEY (server_id, disk_name)
);

INSERT INTO ems_server VALUES
    (1, 'web-01', 'Web server', '192.0.2.11', 'Rocky Linux 9'),
    (2, 'db-01', 'Database server', '192.0.2.21', 'Debian 12'),
    (3, 'app-01', 'Application server', '192.0.2.31', 'Ubuntu 22.04');

INSERT INTO ems_disk VALUES
    (1, '/dev/sda', 100),
    (1, '/dev/sdb', 500),
    (2, '/dev/sda', 200),
    (2, '/dev/sdb', 1000),
    (2, '/dev/sdc', 1000),
    (3, '/dev/sda', 50);
