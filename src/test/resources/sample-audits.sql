-- Sample audits for the example and the tests; export.properties exports 2026-11-01 up to 2026-11-03.
INSERT INTO FACILITIES VALUES ('urn:oid:1.2.3', 'Partner & Clinic');

INSERT INTO DOCUMENTS VALUES
	(1, 'doc-va', '34133-9', 'urn:ihe:pcc:xphr:2007', STRINGTOUTF8('va summary')),
	(2, 'doc-partner', '11506-3', 'urn:hl7-org:sdwg:ccda-structuredBody:2.1', STRINGTOUTF8('partner note')),
	(3, 'doc-unlisted', '18842-5', 'urn:ihe:iti:xds-sd:pdf:2008', STRINGTOUTF8('unlisted pdf')),
	(4, 'doc-late', '34133-9', 'urn:hl7-org:sdwg:CCDA:1.1', STRINGTOUTF8('late ccd')),
	(5, 'doc-query', '34133-9', 'urn:ihe:iti:xds-sd:text:2008', STRINGTOUTF8('query text'));

INSERT INTO AUDITS VALUES
	('Retrieve Document', 'urn:oid:2.16.840.1.113883.4.349', NULL, TIMESTAMP '2026-11-01 09:00:00', 'doc-va'),
	('RetrieveDocumentOut', 'urn:oid:2.16.840.1.113883.4.349', 'urn:oid:1.2.3', TIMESTAMP '2026-11-01 10:00:00', 'doc-partner'),
	('RetrieveDocumentOut', 'urn:oid:2.16.840.1.113883.4.349', 'urn:oid:1.2.3', TIMESTAMP '2026-11-01 15:00:00', 'doc-partner'),
	('RetrieveDocumentOut', 'urn:oid:2.16.840.1.113883.4.349', 'urn:oid:4.5.6', TIMESTAMP '2026-11-02 08:30:00', 'doc-unlisted'),
	('Retrieve Document', 'urn:oid:2.16.840.1.113883.4.349', NULL, TIMESTAMP '2026-11-02 09:00:00', 'doc-missing'),
	('RetrieveDocumentOut', 'urn:oid:2.16.840.1.113883.4.349', 'urn:oid:1.2.3', TIMESTAMP '2026-11-05 10:00:00', 'doc-late'),
	('QueryDocumentsOut', 'urn:oid:2.16.840.1.113883.4.349', 'urn:oid:1.2.3', TIMESTAMP '2026-11-01 11:00:00', 'doc-query');
