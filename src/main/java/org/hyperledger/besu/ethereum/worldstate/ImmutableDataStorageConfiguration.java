package org.hyperledger.besu.ethereum.worldstate;

import com.google.common.base.MoreObjects;
import com.google.common.primitives.Booleans;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.hyperledger.besu.plugin.services.storage.DataStorageFormat;
import org.immutables.value.Generated;

@Generated(
    from = "DataStorageConfiguration",
    generator = "Immutables"
)
public final class ImmutableDataStorageConfiguration implements DataStorageConfiguration {
   private final DataStorageFormat dataStorageFormat;
   private final ExtraStorageConfiguration extraStorageConfiguration;
   private final boolean receiptCompactionEnabled;
   private final boolean historyExpiryPruneEnabled;
   private final boolean revertReasonEnabled;

   private ImmutableDataStorageConfiguration(ImmutableDataStorageConfiguration.Builder builder) {
      this.dataStorageFormat = builder.dataStorageFormat;
      if (builder.extraStorageConfiguration != null) {
         this.initShim.extraStorageConfiguration(builder.extraStorageConfiguration);
      }

      if (builder.receiptCompactionEnabledIsSet()) {
         this.initShim.receiptCompactionEnabled(builder.receiptCompactionEnabled);
      }

      if (builder.historyExpiryPruneEnabledIsSet()) {
         this.initShim.historyExpiryPruneEnabled(builder.historyExpiryPruneEnabled);
      }

      if (builder.revertReasonEnabledIsSet()) {
         this.initShim.revertReasonEnabled(builder.revertReasonEnabled);
      }

      this.extraStorageConfiguration = this.initShim.getExtraStorageConfiguration();
      this.receiptCompactionEnabled = this.initShim.getReceiptCompactionEnabled();
      this.historyExpiryPruneEnabled = this.initShim.getHistoryExpiryPruneEnabled();
      this.revertReasonEnabled = this.initShim.getRevertReasonEnabled();
      this.initShim = null;
   }

   private ImmutableDataStorageConfiguration(
      DataStorageFormat dataStorageFormat,
      ExtraStorageConfiguration extraStorageConfiguration,
      boolean receiptCompactionEnabled,
      boolean historyExpiryPruneEnabled,
      boolean revertReasonEnabled) {
      this.dataStorageFormat = dataStorageFormat;
      this.extraStorageConfiguration = extraStorageConfiguration;
      this.receiptCompactionEnabled = receiptCompactionEnabled;
      this.historyExpiryPruneEnabled = historyExpiryPruneEnabled;
      this.revertReasonEnabled = revertReasonEnabled;
      this.initShim = null;
   }

   // Resolves defaulted attributes during construction and detects initializer cycles
   private transient volatile ImmutableDataStorageConfiguration.InitShim initShim = new ImmutableDataStorageConfiguration.InitShim();

   private ExtraStorageConfiguration getExtraStorageConfigurationInitialize() {
      return DataStorageConfiguration.super.getExtraStorageConfiguration();
   }

   private boolean getReceiptCompactionEnabledInitialize() {
      return DataStorageConfiguration.super.getReceiptCompactionEnabled();
   }

   private boolean getHistoryExpiryPruneEnabledInitialize() {
      return DataStorageConfiguration.super.getHistoryExpiryPruneEnabled();
   }

   private boolean getRevertReasonEnabledInitialize() {
      return DataStorageConfiguration.super.getRevertReasonEnabled();
   }

   @Override
   public DataStorageFormat getDataStorageFormat() {
      return this.dataStorageFormat;
   }

   @Override
   public ExtraStorageConfiguration getExtraStorageConfiguration() {
      ImmutableDataStorageConfiguration.InitShim shim = this.initShim;
      return shim != null
         ? shim.getExtraStorageConfiguration()
         : this.extraStorageConfiguration;
   }

   @Override
   public boolean getReceiptCompactionEnabled() {
      ImmutableDataStorageConfiguration.InitShim shim = this.initShim;
      return shim != null
         ? shim.getReceiptCompactionEnabled()
         : this.receiptCompactionEnabled;
   }

   @Override
   public boolean getHistoryExpiryPruneEnabled() {
      ImmutableDataStorageConfiguration.InitShim shim = this.initShim;
      return shim != null
         ? shim.getHistoryExpiryPruneEnabled()
         : this.historyExpiryPruneEnabled;
   }

   @Override
   public boolean getRevertReasonEnabled() {
      ImmutableDataStorageConfiguration.InitShim shim = this.initShim;
      return shim != null
         ? shim.getRevertReasonEnabled()
         : this.revertReasonEnabled;
   }

   public final ImmutableDataStorageConfiguration withDataStorageFormat(DataStorageFormat value) {
      DataStorageFormat newValue = Objects.requireNonNull(value, "dataStorageFormat");
      return this.dataStorageFormat == newValue
         ? this
         : new ImmutableDataStorageConfiguration(
            newValue,
            this.extraStorageConfiguration,
            this.receiptCompactionEnabled,
            this.historyExpiryPruneEnabled,
            this.revertReasonEnabled);
   }

   public final ImmutableDataStorageConfiguration withExtraStorageConfiguration(
      ExtraStorageConfiguration value) {
      if (this.extraStorageConfiguration == value) {
         return this;
      } else {
         ExtraStorageConfiguration newValue = Objects.requireNonNull(value, "extraStorageConfiguration");
         return new ImmutableDataStorageConfiguration(
            this.dataStorageFormat,
            newValue,
            this.receiptCompactionEnabled,
            this.historyExpiryPruneEnabled,
            this.revertReasonEnabled);
      }
   }

   public final ImmutableDataStorageConfiguration withReceiptCompactionEnabled(boolean value) {
      return this.receiptCompactionEnabled == value
         ? this
         : new ImmutableDataStorageConfiguration(
            this.dataStorageFormat,
            this.extraStorageConfiguration,
            value,
            this.historyExpiryPruneEnabled,
            this.revertReasonEnabled);
   }

   public final ImmutableDataStorageConfiguration withHistoryExpiryPruneEnabled(boolean value) {
      return this.historyExpiryPruneEnabled == value
         ? this
         : new ImmutableDataStorageConfiguration(
            this.dataStorageFormat,
            this.extraStorageConfiguration,
            this.receiptCompactionEnabled,
            value,
            this.revertReasonEnabled);
   }

   public final ImmutableDataStorageConfiguration withRevertReasonEnabled(boolean value) {
      return this.revertReasonEnabled == value
         ? this
         : new ImmutableDataStorageConfiguration(
            this.dataStorageFormat,
            this.extraStorageConfiguration,
            this.receiptCompactionEnabled,
            this.historyExpiryPruneEnabled,
            value);
   }

   @Override
   public boolean equals(Object another) {
      return this == another
         ? true
         : another instanceof ImmutableDataStorageConfiguration
            && this.equalsByValue((ImmutableDataStorageConfiguration)another);
   }

   private boolean equalsByValue(ImmutableDataStorageConfiguration another) {
      return !this.dataStorageFormat.equals(another.dataStorageFormat)
         ? false
         : (
            !this.extraStorageConfiguration.equals(another.extraStorageConfiguration)
               ? false
               : (
                  this.receiptCompactionEnabled != another.receiptCompactionEnabled
                     ? false
                     : (
                        this.historyExpiryPruneEnabled != another.historyExpiryPruneEnabled
                           ? false
                           : this.revertReasonEnabled == another.revertReasonEnabled
                     )
               )
         );
   }

   @Override
   public int hashCode() {
      int h = 5381;
      h += (h << 5) + this.dataStorageFormat.hashCode();
      h += (h << 5) + this.extraStorageConfiguration.hashCode();
      h += (h << 5) + Booleans.hashCode(this.receiptCompactionEnabled);
      h += (h << 5) + Booleans.hashCode(this.historyExpiryPruneEnabled);
      return h + (h << 5) + Booleans.hashCode(this.revertReasonEnabled);
   }

   @Override
   public String toString() {
      return MoreObjects.toStringHelper("DataStorageConfiguration")
         .omitNullValues()
         .add("dataStorageFormat", this.dataStorageFormat)
         .add("extraStorageConfiguration", this.extraStorageConfiguration)
         .add("receiptCompactionEnabled", this.receiptCompactionEnabled)
         .add("historyExpiryPruneEnabled", this.historyExpiryPruneEnabled)
         .add("revertReasonEnabled", this.revertReasonEnabled)
         .toString();
   }

   public static ImmutableDataStorageConfiguration copyOf(DataStorageConfiguration instance) {
      return instance instanceof ImmutableDataStorageConfiguration
         ? (ImmutableDataStorageConfiguration)instance
         : builder().from(instance).build();
   }

   public static ImmutableDataStorageConfiguration.Builder builder() {
      return new ImmutableDataStorageConfiguration.Builder();
   }

   private static final byte STAGE_INITIALIZING = -1;
   private static final byte STAGE_UNINITIALIZED = 0;
   private static final byte STAGE_INITIALIZED = 1;

   @Generated(
      from = "DataStorageConfiguration",
      generator = "Immutables"
   )
   private final class InitShim {
      private byte extraStorageConfigurationBuildStage = ImmutableDataStorageConfiguration.STAGE_UNINITIALIZED;
      private ExtraStorageConfiguration extraStorageConfiguration;

      ExtraStorageConfiguration getExtraStorageConfiguration() {
         if (this.extraStorageConfigurationBuildStage == ImmutableDataStorageConfiguration.STAGE_INITIALIZING) {
            throw new IllegalStateException(this.formatInitCycleMessage());
         } else {
            if (this.extraStorageConfigurationBuildStage == ImmutableDataStorageConfiguration.STAGE_UNINITIALIZED) {
               this.extraStorageConfigurationBuildStage = ImmutableDataStorageConfiguration.STAGE_INITIALIZING;
               this.extraStorageConfiguration = Objects.requireNonNull(ImmutableDataStorageConfiguration.this.getExtraStorageConfigurationInitialize(), "extraStorageConfiguration");
               this.extraStorageConfigurationBuildStage = ImmutableDataStorageConfiguration.STAGE_INITIALIZED;
            }

            return this.extraStorageConfiguration;
         }
      }

      void extraStorageConfiguration(ExtraStorageConfiguration extraStorageConfiguration) {
         this.extraStorageConfiguration = extraStorageConfiguration;
         this.extraStorageConfigurationBuildStage = ImmutableDataStorageConfiguration.STAGE_INITIALIZED;
      }

      private byte receiptCompactionEnabledBuildStage = ImmutableDataStorageConfiguration.STAGE_UNINITIALIZED;
      private boolean receiptCompactionEnabled;

      boolean getReceiptCompactionEnabled() {
         if (this.receiptCompactionEnabledBuildStage == ImmutableDataStorageConfiguration.STAGE_INITIALIZING) {
            throw new IllegalStateException(this.formatInitCycleMessage());
         } else {
            if (this.receiptCompactionEnabledBuildStage == ImmutableDataStorageConfiguration.STAGE_UNINITIALIZED) {
               this.receiptCompactionEnabledBuildStage = ImmutableDataStorageConfiguration.STAGE_INITIALIZING;
               this.receiptCompactionEnabled = ImmutableDataStorageConfiguration.this.getReceiptCompactionEnabledInitialize();
               this.receiptCompactionEnabledBuildStage = ImmutableDataStorageConfiguration.STAGE_INITIALIZED;
            }

            return this.receiptCompactionEnabled;
         }
      }

      void receiptCompactionEnabled(boolean receiptCompactionEnabled) {
         this.receiptCompactionEnabled = receiptCompactionEnabled;
         this.receiptCompactionEnabledBuildStage = ImmutableDataStorageConfiguration.STAGE_INITIALIZED;
      }

      private byte historyExpiryPruneEnabledBuildStage = ImmutableDataStorageConfiguration.STAGE_UNINITIALIZED;
      private boolean historyExpiryPruneEnabled;

      boolean getHistoryExpiryPruneEnabled() {
         if (this.historyExpiryPruneEnabledBuildStage == ImmutableDataStorageConfiguration.STAGE_INITIALIZING) {
            throw new IllegalStateException(this.formatInitCycleMessage());
         } else {
            if (this.historyExpiryPruneEnabledBuildStage == ImmutableDataStorageConfiguration.STAGE_UNINITIALIZED) {
               this.historyExpiryPruneEnabledBuildStage = ImmutableDataStorageConfiguration.STAGE_INITIALIZING;
               this.historyExpiryPruneEnabled = ImmutableDataStorageConfiguration.this.getHistoryExpiryPruneEnabledInitialize();
               this.historyExpiryPruneEnabledBuildStage = ImmutableDataStorageConfiguration.STAGE_INITIALIZED;
            }

            return this.historyExpiryPruneEnabled;
         }
      }

      void historyExpiryPruneEnabled(boolean historyExpiryPruneEnabled) {
         this.historyExpiryPruneEnabled = historyExpiryPruneEnabled;
         this.historyExpiryPruneEnabledBuildStage = ImmutableDataStorageConfiguration.STAGE_INITIALIZED;
      }

      private byte revertReasonEnabledBuildStage = ImmutableDataStorageConfiguration.STAGE_UNINITIALIZED;
      private boolean revertReasonEnabled;

      boolean getRevertReasonEnabled() {
         if (this.revertReasonEnabledBuildStage == ImmutableDataStorageConfiguration.STAGE_INITIALIZING) {
            throw new IllegalStateException(this.formatInitCycleMessage());
         } else {
            if (this.revertReasonEnabledBuildStage == ImmutableDataStorageConfiguration.STAGE_UNINITIALIZED) {
               this.revertReasonEnabledBuildStage = ImmutableDataStorageConfiguration.STAGE_INITIALIZING;
               this.revertReasonEnabled = ImmutableDataStorageConfiguration.this.getRevertReasonEnabledInitialize();
               this.revertReasonEnabledBuildStage = ImmutableDataStorageConfiguration.STAGE_INITIALIZED;
            }

            return this.revertReasonEnabled;
         }
      }

      void revertReasonEnabled(boolean revertReasonEnabled) {
         this.revertReasonEnabled = revertReasonEnabled;
         this.revertReasonEnabledBuildStage = ImmutableDataStorageConfiguration.STAGE_INITIALIZED;
      }

      private String formatInitCycleMessage() {
         List<String> attributes = new ArrayList<>();
         if (this.extraStorageConfigurationBuildStage == ImmutableDataStorageConfiguration.STAGE_INITIALIZING) {
            attributes.add("extraStorageConfiguration");
         }

         if (this.receiptCompactionEnabledBuildStage == ImmutableDataStorageConfiguration.STAGE_INITIALIZING) {
            attributes.add("receiptCompactionEnabled");
         }

         if (this.historyExpiryPruneEnabledBuildStage == ImmutableDataStorageConfiguration.STAGE_INITIALIZING) {
            attributes.add("historyExpiryPruneEnabled");
         }

         if (this.revertReasonEnabledBuildStage == ImmutableDataStorageConfiguration.STAGE_INITIALIZING) {
            attributes.add("revertReasonEnabled");
         }

         return "Cannot build DataStorageConfiguration, attribute initializers form cycle " + attributes;
      }
   }

   @Generated(
      from = "DataStorageConfiguration",
      generator = "Immutables"
   )
   public static final class Builder {
      private static final long INIT_BIT_DATA_STORAGE_FORMAT = 1L;
      private static final long OPT_BIT_RECEIPT_COMPACTION_ENABLED = 1L;
      private static final long OPT_BIT_HISTORY_EXPIRY_PRUNE_ENABLED = 2L;
      private static final long OPT_BIT_REVERT_REASON_ENABLED = 4L;
      private long initBits = INIT_BIT_DATA_STORAGE_FORMAT;
      private long optBits;
      private DataStorageFormat dataStorageFormat;
      private ExtraStorageConfiguration extraStorageConfiguration;
      private boolean receiptCompactionEnabled;
      private boolean historyExpiryPruneEnabled;
      private boolean revertReasonEnabled;

      private Builder() {
      }

      @CanIgnoreReturnValue
      public final ImmutableDataStorageConfiguration.Builder from(DataStorageConfiguration instance) {
         Objects.requireNonNull(instance, "instance");
         this.dataStorageFormat(instance.getDataStorageFormat());
         this.extraStorageConfiguration(instance.getExtraStorageConfiguration());
         this.receiptCompactionEnabled(instance.getReceiptCompactionEnabled());
         this.historyExpiryPruneEnabled(instance.getHistoryExpiryPruneEnabled());
         this.revertReasonEnabled(instance.getRevertReasonEnabled());
         return this;
      }

      @CanIgnoreReturnValue
      public final ImmutableDataStorageConfiguration.Builder dataStorageFormat(DataStorageFormat dataStorageFormat) {
         this.dataStorageFormat = Objects.requireNonNull(dataStorageFormat, "dataStorageFormat");
         this.initBits &= ~INIT_BIT_DATA_STORAGE_FORMAT;
         return this;
      }

      @CanIgnoreReturnValue
      public final ImmutableDataStorageConfiguration.Builder extraStorageConfiguration(
         ExtraStorageConfiguration extraStorageConfiguration) {
         this.extraStorageConfiguration = Objects.requireNonNull(extraStorageConfiguration, "extraStorageConfiguration");
         return this;
      }

      @CanIgnoreReturnValue
      public final ImmutableDataStorageConfiguration.Builder receiptCompactionEnabled(boolean receiptCompactionEnabled) {
         this.receiptCompactionEnabled = receiptCompactionEnabled;
         this.optBits |= OPT_BIT_RECEIPT_COMPACTION_ENABLED;
         return this;
      }

      @CanIgnoreReturnValue
      public final ImmutableDataStorageConfiguration.Builder historyExpiryPruneEnabled(boolean historyExpiryPruneEnabled) {
         this.historyExpiryPruneEnabled = historyExpiryPruneEnabled;
         this.optBits |= OPT_BIT_HISTORY_EXPIRY_PRUNE_ENABLED;
         return this;
      }

      @CanIgnoreReturnValue
      public final ImmutableDataStorageConfiguration.Builder revertReasonEnabled(boolean revertReasonEnabled) {
         this.revertReasonEnabled = revertReasonEnabled;
         this.optBits |= OPT_BIT_REVERT_REASON_ENABLED;
         return this;
      }

      public ImmutableDataStorageConfiguration build() {
         if (this.initBits != 0L) {
            throw new IllegalStateException(this.formatRequiredAttributesMessage());
         } else {
            return new ImmutableDataStorageConfiguration(this);
         }
      }

      private boolean receiptCompactionEnabledIsSet() {
         return (this.optBits & OPT_BIT_RECEIPT_COMPACTION_ENABLED) != 0L;
      }

      private boolean historyExpiryPruneEnabledIsSet() {
         return (this.optBits & OPT_BIT_HISTORY_EXPIRY_PRUNE_ENABLED) != 0L;
      }

      private boolean revertReasonEnabledIsSet() {
         return (this.optBits & OPT_BIT_REVERT_REASON_ENABLED) != 0L;
      }

      private String formatRequiredAttributesMessage() {
         List<String> attributes = new ArrayList<>();
         if ((this.initBits & INIT_BIT_DATA_STORAGE_FORMAT) != 0L) {
            attributes.add("dataStorageFormat");
         }

         return "Cannot build DataStorageConfiguration, some of required attributes are not set " + attributes;
      }
   }
}
