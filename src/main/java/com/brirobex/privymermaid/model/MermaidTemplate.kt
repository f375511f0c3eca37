/*
 * Defines the record for a ready-made Mermaid diagram and a fixed, read-only catalogue of fourteen
 * software-development starters. Each catalogue entry goes through the private template() helper.
 * That helper adds the shared category and strips the common indentation from the raw Mermaid
 * text, so an entry only states its id, title, summary, diagram label, tags and diagram body. The
 * list is built once, when the file's top-level properties are first initialised. Nothing changes
 * it afterwards, so every reader sees the same entries in the same declared order.
 */
package com.brirobex.privymermaid.model

/**
 * One starter diagram. id is a kebab-case key, and no two entries in freeTemplates share one.
 * title and summary are display text. category groups templates. diagramType is a readable label
 * ("Flowchart", "Sequence" or "State") that matches the keyword on the first line of source
 * (flowchart, sequenceDiagram or stateDiagram-v2). tags are lowercase search words, some with
 * spaces such as "code review". Because this is a data class, equals, hashCode and copy use all
 * seven fields, and tags is compared by its list contents.
 */
data class MermaidTemplate(
    val id: String,
    val title: String,
    val category: String,
    val summary: String,
    val diagramType: String,
    val tags: List<String>,
    val source: String,
)

/**
 * Category shared by every entry built through template(). Being private, it reaches other code
 * only through each template's category field.
 */
private const val SOFTWARE_DEVELOPMENT = "Software Development"

/**
 * The entries keep their declared order, which is how they appear to anyone iterating the list.
 * Each raw source starts with a newline and ends with a whitespace-only line; trimIndent drops
 * both. It then removes the smallest indent of the non-blank lines, ignoring blank separator lines
 * such as those in the sequence diagrams. For example, "flowchart LR" sits at 8 spaces and its
 * edges at 12, so the stored text has the header at column 0 and the edges at 4 spaces. Several
 * diagrams loop back to an earlier node (Fix --> Commit, Close -->|No| RootCause) to show retries.
 * Node names such as Decision or Review repeat across templates, but each name only has meaning
 * inside its own diagram.
 */
val freeTemplates: List<MermaidTemplate> = listOf(
    template(
        id = "feature-delivery-lifecycle",
        title = "Feature Delivery Lifecycle",
        summary = "A standard software delivery flow from requirement intake to production review.",
        diagramType = "Flowchart",
        tags = listOf("feature", "delivery", "software", "requirement", "engineering", "code review", "qa"),
        source = """
        flowchart LR
            Idea["Idea / Requirement"] --> Spec["PRD / Spec"]
            Spec --> Design["Technical Design"]
            Design --> Breakdown["Task Breakdown"]
            Breakdown --> Dev["Implementation"]
            Dev --> Review["Code Review"]
            Review --> QA["QA / Acceptance"]
            QA --> Staging["Staging Verification"]
            Staging --> Release["Production Release"]
            Release --> Observe["Metrics / Alerts"]
            Observe --> Retro["Postmortem / Learnings"]
        """
    ),
    template(
        id = "ci-cd-pipeline",
        title = "CI/CD Pipeline",
        summary = "An automated pipeline from code push to production deployment.",
        diagramType = "Flowchart",
        tags = listOf("ci", "cd", "pipeline", "deploy", "testing", "release", "devops"),
        source = """
        flowchart LR
            Commit["Git Push"] --> CI["CI Trigger"]
            CI --> Build["Build"]
            Build --> Unit["Unit Tests"]
            Unit --> Contract["Integration / Contract Tests"]
            Contract --> Package["Package Artifact"]
            Package --> Security["Security Scan"]
            Security --> Decision{"Ready to Deploy?"}
            Decision -->|Yes| Staging["Deploy to Staging"]
            Staging --> Smoke["Smoke Test"]
            Smoke --> Prod["Deploy to Production"]
            Prod --> Monitor["Monitor & Rollback Guard"]
            Decision -->|No| Fix["Fix & Re-run"]
            Fix --> Commit
        """
    ),
    template(
        id = "api-change-rollout",
        title = "API Change Rollout",
        summary = "A coordinated rollout for API changes across backend, frontend, QA, and release.",
        diagramType = "Sequence",
        tags = listOf("api", "rollout", "backend", "frontend", "integration", "release", "schema"),
        source = """
        sequenceDiagram
            participant PM as Product
            participant BE as API Service
            participant FE as Client / FE
            participant QA as QA
            participant Ops as Release

            PM->>BE: Confirm API contract change
            BE->>BE: Implement backward-compatible API
            BE-->>FE: Share API schema / mock
            FE->>FE: Integrate feature flag
            FE->>QA: Submit build for validation
            QA-->>Ops: Sign off rollout
            Ops->>BE: Gradual backend release
            Ops->>FE: Enable feature flag
            FE-->>PM: Feature live
        """
    ),
    template(
        id = "bug-triage-and-fix",
        title = "Bug Triage and Fix",
        summary = "A practical workflow for reproducing, prioritizing, fixing, and verifying defects.",
        diagramType = "Flowchart",
        tags = listOf("bug", "triage", "defect", "qa", "hotfix", "support", "reproduction"),
        source = """
        flowchart TD
            Report["Bug Report"] --> Reproduce["Reproduce Issue"]
            Reproduce --> Confirm{"Confirmed?"}
            Confirm -->|No| NeedInfo["Request More Information"]
            NeedInfo --> Report
            Confirm -->|Yes| Severity["Assign Severity"]
            Severity --> Owner["Assign Owner"]
            Owner --> RootCause["Root Cause Analysis"]
            RootCause --> Fix["Implement Fix"]
            Fix --> Tests["Add Regression Tests"]
            Tests --> Verify["QA Verification"]
            Verify --> Close{"Resolved?"}
            Close -->|Yes| Release["Release / Backport"]
            Close -->|No| RootCause
        """
    ),
    template(
        id = "pull-request-review",
        title = "Pull Request Review",
        summary = "Shows the handoff between author, reviewers, CI, and merge policy.",
        diagramType = "Sequence",
        tags = listOf("pull request", "code review", "ci", "merge", "reviewer", "quality gate"),
        source = """
        sequenceDiagram
            participant Author
            participant Repo as Git Repository
            participant CI as CI Checks
            participant Reviewer
            participant Main as Main Branch

            Author->>Repo: Open pull request
            Repo->>CI: Run checks
            CI-->>Repo: Build and test result
            Reviewer->>Repo: Review code changes
            Reviewer-->>Author: Request changes or approve
            Author->>Repo: Push updates
            Repo->>CI: Re-run checks
            CI-->>Repo: All checks passed
            Reviewer-->>Repo: Final approval
            Repo->>Main: Squash and merge
        """
    ),
    template(
        id = "release-train",
        title = "Release Train",
        summary = "A recurring release process with cutoff, stabilization, sign-off, deployment, and rollback readiness.",
        diagramType = "Flowchart",
        tags = listOf("release", "train", "cutoff", "stabilization", "rollback", "deployment"),
        source = """
        flowchart LR
            Intake["Release Candidate Intake"] --> Cutoff["Code Freeze / Cutoff"]
            Cutoff --> Branch["Create Release Branch"]
            Branch --> Stabilize["Stabilization Testing"]
            Stabilize --> Signoff{"Release Sign-off?"}
            Signoff -->|No| Fixes["Critical Fixes Only"]
            Fixes --> Stabilize
            Signoff -->|Yes| Deploy["Production Deployment"]
            Deploy --> Watch["Post-release Monitoring"]
            Watch --> Decision{"Healthy?"}
            Decision -->|Yes| Close["Release Closed"]
            Decision -->|No| Rollback["Rollback / Mitigation"]
        """
    ),
    template(
        id = "feature-flag-rollout",
        title = "Feature Flag Rollout",
        summary = "A staged rollout model for shipping behind flags and expanding exposure safely.",
        diagramType = "State",
        tags = listOf("feature flag", "rollout", "canary", "experiment", "gradual release", "kill switch"),
        source = """
        stateDiagram-v2
            [*] --> Disabled
            Disabled --> Internal: Enable internal cohort
            Internal --> Canary: Enable 1 percent
            Canary --> Limited: Metrics healthy
            Limited --> Broad: Expand to 50 percent
            Broad --> GeneralAvailability: Enable all users
            Canary --> Disabled: Trigger kill switch
            Limited --> Disabled: Trigger kill switch
            Broad --> Disabled: Trigger kill switch
            GeneralAvailability --> [*]
        """
    ),
    template(
        id = "database-migration-rollout",
        title = "Database Migration Rollout",
        summary = "A safe expand-and-contract pattern for schema changes across services and data stores.",
        diagramType = "Sequence",
        tags = listOf("database", "migration", "schema", "expand contract", "backfill", "rollback"),
        source = """
        sequenceDiagram
            participant Dev as Developer
            participant App as Application
            participant DB as Database
            participant Job as Backfill Job
            participant Ops as Operations

            Dev->>DB: Add backward-compatible schema
            Dev->>App: Deploy dual-write application
            App->>DB: Write old and new columns
            Dev->>Job: Start historical backfill
            Job->>DB: Populate new schema
            Ops->>App: Switch reads to new schema
            Ops->>DB: Validate data parity
            Dev->>App: Remove old write path
            Dev->>DB: Drop old schema after retention
        """
    ),
    template(
        id = "incident-response-workflow",
        title = "Incident Response Workflow",
        summary = "Covers detection, coordination, mitigation, communication, and follow-up actions.",
        diagramType = "Flowchart",
        tags = listOf("incident", "sre", "on-call", "mitigation", "postmortem", "severity"),
        source = """
        flowchart TD
            Alert["Alert Triggered"] --> Triage["On-call Triage"]
            Triage --> Severity{"Customer Impact?"}
            Severity -->|Low| Ticket["Track as Operational Task"]
            Severity -->|High| Incident["Declare Incident"]
            Incident --> Channel["Open Incident Channel"]
            Channel --> Mitigate["Mitigate / Rollback"]
            Mitigate --> Communicate["Status Updates"]
            Communicate --> Stable{"Service Stable?"}
            Stable -->|No| Mitigate
            Stable -->|Yes| Resolve["Resolve Incident"]
            Resolve --> Postmortem["Postmortem"]
            Postmortem --> Actions["Action Items"]
        """
    ),
    template(
        id = "architecture-decision-record",
        title = "Architecture Decision Record",
        summary = "A repeatable path for proposing, reviewing, accepting, and revisiting architecture decisions.",
        diagramType = "Flowchart",
        tags = listOf("adr", "architecture", "decision", "design review", "tradeoff", "governance"),
        source = """
        flowchart LR
            Problem["Problem Statement"] --> Options["List Options"]
            Options --> Tradeoffs["Evaluate Trade-offs"]
            Tradeoffs --> Proposal["Draft ADR"]
            Proposal --> Review["Architecture Review"]
            Review --> Decision{"Accepted?"}
            Decision -->|No| Revise["Revise Proposal"]
            Revise --> Review
            Decision -->|Yes| Record["Record Decision"]
            Record --> Implement["Implement Changes"]
            Implement --> Revisit["Revisit When Context Changes"]
        """
    ),
    template(
        id = "test-strategy-pyramid",
        title = "Test Strategy Pyramid",
        summary = "A layered test strategy from fast unit checks to slower end-to-end validation.",
        diagramType = "Flowchart",
        tags = listOf("testing", "unit test", "integration test", "e2e", "quality", "coverage"),
        source = """
        flowchart TB
            E2E["End-to-End Tests"]
            Contract["Contract Tests"]
            Integration["Integration Tests"]
            Unit["Unit Tests"]
            Static["Static Analysis / Lint"]

            Static --> Unit
            Unit --> Integration
            Integration --> Contract
            Contract --> E2E
        """
    ),
    template(
        id = "observability-alert-lifecycle",
        title = "Observability Alert Lifecycle",
        summary = "Shows how signals become alerts, investigations, fixes, and improved detection rules.",
        diagramType = "Flowchart",
        tags = listOf("observability", "alert", "metrics", "logs", "traces", "runbook", "slo"),
        source = """
        flowchart LR
            Signal["Metrics / Logs / Traces"] --> Rule["Alert Rule"]
            Rule --> Alert["Alert Notification"]
            Alert --> Runbook["Runbook Lookup"]
            Runbook --> Investigate["Investigate Symptoms"]
            Investigate --> Cause["Identify Cause"]
            Cause --> Fix["Fix or Mitigate"]
            Fix --> Validate["Validate SLO Recovery"]
            Validate --> Tune["Tune Alert / Dashboard"]
            Tune --> Rule
        """
    ),
    template(
        id = "security-review-flow",
        title = "Security Review Flow",
        summary = "A checklist-driven flow for threat modeling, review, remediation, and approval.",
        diagramType = "Flowchart",
        tags = listOf("security", "threat model", "privacy", "review", "remediation", "approval"),
        source = """
        flowchart TD
            Change["Security-sensitive Change"] --> Scope["Define Data and Trust Boundaries"]
            Scope --> Threats["Threat Modeling"]
            Threats --> Review["Security Review"]
            Review --> Issues{"Issues Found?"}
            Issues -->|Yes| Remediate["Remediate Findings"]
            Remediate --> Review
            Issues -->|No| Approval["Security Approval"]
            Approval --> Release["Release Gate Passed"]
            Release --> Monitor["Monitor for Abuse Signals"]
        """
    ),
    template(
        id = "service-dependency-map",
        title = "Service Dependency Map",
        summary = "A starting point for documenting service ownership, synchronous calls, events, and shared data stores.",
        diagramType = "Flowchart",
        tags = listOf("service", "dependency", "microservice", "event", "database", "architecture"),
        source = """
        flowchart LR
            Web["Web App"] --> API["API Gateway"]
            API --> Auth["Auth Service"]
            API --> Catalog["Catalog Service"]
            API --> Orders["Order Service"]
            Orders --> Payments["Payment Service"]
            Orders --> Inventory["Inventory Service"]
            Orders --> Events["Event Bus"]
            Events --> Notifications["Notification Service"]
            Catalog --> Search["Search Index"]
            Orders --> DB[(Orders Database)]
            Inventory --> StockDB[(Inventory Database)]
        """
    )
)

// Builds a software-development template; the source is stripped of its common indentation.
private fun template(
    id: String,
    title: String,
    summary: String,
    diagramType: String,
    tags: List<String>,
    source: String
): MermaidTemplate =
    MermaidTemplate(id, title, SOFTWARE_DEVELOPMENT, summary, diagramType, tags, source.trimIndent())
