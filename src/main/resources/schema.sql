create table base_app (
    app_id varchar(64) primary key,
    app_key varchar(64) not null unique,
    app_secret varchar(128) not null,
    status int default 0 not null
);

create table users (
    username varchar(50) primary key,
    password varchar(500) not null,
    enabled boolean not null
);

create table authorities (
    username varchar(50) not null references users (username),
    authority varchar(50) not null
);
