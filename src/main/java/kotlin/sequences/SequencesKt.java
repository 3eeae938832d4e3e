/*
 * Static facade over Kotlin sequence helpers, where each method forwards unchanged to
 * SequencesKt___SequencesKt, or to SequencesKt__SequencesKt for asSequence and generateSequence.
 * The map and mapNotNull steps stay lazy until toList or firstOrNull pulls elements.
 */
package kotlin.sequences;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SequencesKt
  extends SequencesKt___SequencesKt
{
  @NotNull
  public static <T> Iterable<T> asIterable(@NotNull Sequence<? extends T> sequence)
  {
    return SequencesKt___SequencesKt.asIterable(sequence);
  }

  /**
   * The wrapped iterator is consumed as it is read, so the resulting sequence can be iterated only
   * once.
   */
  @NotNull
  public static <T> Sequence<T> asSequence(@NotNull Iterator<? extends T> iterator)
  {
    return SequencesKt__SequencesKt.asSequence(iterator);
  }

  @Nullable
  public static <T> T firstOrNull(@NotNull Sequence<? extends T> sequence)
  {
    return SequencesKt___SequencesKt.firstOrNull(sequence);
  }

  /**
   * Yields seed, then function applied to each previous element, until function returns null; a
   * null seed gives an empty sequence. Seed 1 with "it+1 while below 3, else null" yields 1, 2, 3.
   */
  @NotNull
  public static <T> Sequence<T> generateSequence(@Nullable T seed, @NotNull Function1<? super T, ? extends T> function)
  {
    return SequencesKt__SequencesKt.generateSequence(seed, function);
  }

  @NotNull
  public static <T, R> Sequence<R> map(@NotNull Sequence<? extends T> sequence, @NotNull Function1<? super T, ? extends R> function)
  {
    return SequencesKt___SequencesKt.map(sequence, function);
  }

  /**
   * Elements mapped to null are dropped, so the result may be shorter.
   */
  @NotNull
  public static <T, R> Sequence<R> mapNotNull(@NotNull Sequence<? extends T> sequence, @NotNull Function1<? super T, ? extends R> function)
  {
    return SequencesKt___SequencesKt.mapNotNull(sequence, function);
  }

  @NotNull
  public static <T> List<T> toList(@NotNull Sequence<? extends T> sequence)
  {
    return SequencesKt___SequencesKt.toList(sequence);
  }
}
