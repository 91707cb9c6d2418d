insert into users values ('alice', '{noop}secret', true), ('carol', '{noop}secret', true),
    ('bob', '{bcrypt}$2a$10$WttLObwlT.mn.BL/rd1Zv.HV0wBLjdswjGAiePJi.M7f4sWIgCR02', true);
insert into authorities values ('alice', 'ROLE_USER'), ('bob', 'ROLE_USER'), ('carol', 'ROLE_USER');
insert into base_app values ('app1', 'web', 'web-secret', 0), ('app2', 'old', 'old-secret', 1);
